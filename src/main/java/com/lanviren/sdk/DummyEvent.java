package com.lanviren.sdk;

class DummyEvent implements LanvirenAPI {

    int eventType = 0;
    String name = null;
    String args = null;
    protected long eventTime = 0;

    DummyEvent(int type, String eventName, long time, String jsonEventData) {
        eventType = type;
        // Literal backslash-n sequences and newlines are stripped from the name and data so that
        // toString's tab and newline separated record stays on one line; a null name or data
        // throws here.
        name = eventName.replace("\\n", "").replace("\n", "");
        args = jsonEventData.replace("\\n", "").replace("\n", "");
        eventTime = time;
    }

    @Override
    public String toString() {
        // One record per line: type, name, time and data separated by tabs, ending with a newline.
        return String.valueOf(eventType) + "\t" + name + "\t" + String.valueOf(eventTime) + "\t" + args + "\n";
    }

    @Override
    public int REST() {
        return -1;
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    @Override
    public String getEventName() {
        return name;
    }

    @Override
    public String getEventData() {
        return args;
    }


    @Override
    public long getEventTime() {
        return eventTime;
    }

}
