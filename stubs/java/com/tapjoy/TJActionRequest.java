// Stand-in for the Tapjoy SDK's TJActionRequest (only named in listener signatures).
package com.tapjoy;

public interface TJActionRequest
{
}
