package org.nordemex.NmgIAP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.nordemex.NmgSystem.NmgMarketplaceGooglePlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both engine classes are shadowed: NmgIAP's callbacks and NmgMarketplaceGooglePlay's key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NmgIAPTest.ShadowNmgIAP.class, NmgIAPTest.ShadowGooglePlay.class })
public class NmgIAPTest
{
	// A plain list. Calls are read only after the main looper has been idled.
	static final List<String> s_calls = new ArrayList<>();
	// The ids IsProductConsumable answers true for. start() adds "gems" and stop() clears the set.
	static final Set<String> s_consumables = new HashSet<>();
	// One key pair serves the whole class, made once rather than per test.
	static KeyPair s_storeKey;

	/** The engine's side of the IAP callbacks: records them; VerifyPurchase checks the signature with the key it is given. */
	@Implements(NmgIAP.class)
	public static class ShadowNmgIAP
	{
		@Implementation protected static void OnServiceConnected(int code, boolean billing, boolean subs) { s_calls.add("connected " + code + " " + billing + " " + subs); }
		@Implementation protected static void OnBuyFeatureCanceled(String id) { s_calls.add("canceled " + id); }
		@Implementation protected static void OnBuyFeatureFailed(String id) { s_calls.add("failed " + id); }
		@Implementation protected static void OnBuyFeatureReceiptValidated(String id, String signature, String receipt) { s_calls.add("validated " + id); }
		@Implementation protected static boolean IsProductConsumable(String id) { return s_consumables.contains(id); }

		@Implementation
		protected static boolean VerifyPurchase(String publicKey, String signedData, String signature)
		{
			try
			{
				// This is the same algorithm signed() uses. Any decoding or key error counts as a
				// failed verification.
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
				s.update(signedData.getBytes("UTF-8"));
				return s.verify(Base64.getDecoder().decode(signature));
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}

	/** The engine's hidden store key: here a key pair made for this run. */
	@Implements(NmgMarketplaceGooglePlay.class)
	public static class ShadowGooglePlay
	{
		@Implementation
		protected static String UnobfuscatedPublicKey()
		{
			PublicKey key = s_storeKey.getPublic();
			return Base64.getEncoder().encodeToString(key.getEncoded());
		}
	}

	// "gone" is listed as consumable but never added to the store, so it tests a catalogue product
	// the store does not know.
	private static final String PRODUCTS = "{\"Products\":{\"Consumable\":[\"gems\",\"gone\"],\"Non-Consumable\":[\"noads\"],\"Subscription\":[\"vip\"]}}";

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private NmgIAP m_iap;

	@BeforeClass
	public static void makeStoreKey() throws Exception
	{
		s_storeKey = newKeyPair();
	}

	private static KeyPair newKeyPair() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static Purchase signed(String sku, String token, PrivateKey key) throws Exception
	{
		// The signature covers the exact UTF-8 bytes of this JSON, so VerifyPurchase must be given
		// the same string.
		String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}";
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(key);
		s.update(json.getBytes("UTF-8"));
		// The signature is Base64 encoded, the form VerifyPurchase decodes.
		return new Purchase(json, Base64.getEncoder().encodeToString(s.sign()));
	}

	private static List<String> tokens(String skuType)
	{
		List<String> out = new ArrayList<>();
		// Tokens of purchases the store still holds. A consumed purchase drops out of this list.
		for (Purchase p : BillingClient.getOwnedPurchases(skuType)) out.add(p.getPurchaseToken());
		return out;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void start()
	{
		BillingClient.reset();
		// The amount is in micros: 990000 / 1,000,000 = 0.99.
		BillingClient.addProduct(BillingClient.SkuType.INAPP, "gems", "€0.99", 990000, "EUR");
		BillingClient.addProduct(BillingClient.SkuType.INAPP, "noads", "€2.49", 2490000, "EUR");
		BillingClient.addProduct(BillingClient.SkuType.SUBS, "vip", "€4.99", 4990000, "EUR");
		s_consumables.add("gems");
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_iap = new NmgIAP();
		m_iap.Initialise(m_controller.get());
		// Lets the store connection answer before each test begins.
		idle();
	}

	@After
	public void stop()
	{
		m_iap.Deinitialise();
		// Runs anything Deinitialise posted before the shared store and record are cleared.
		idle();
		m_controller.pause().stop().destroy();
		BillingClient.reset();
		s_calls.clear();
		s_consumables.clear();
	}

	@Test
	public void initialiseConnectsToTheStoreAndReportsWhatItSupports()
	{
		// Code 0, with both in-app billing and subscriptions supported.
		assertEquals(List.of("connected 0 true true"), s_calls);
	}

	@Test
	public void productListLoadsEachTypesDetailsAndPricesAnswerFromThem()
	{
		m_iap.SetProductListDictionary(PRODUCTS);
		// Null until the product details load on the main looper.
		assertNull(m_iap.GetLocalisedPriceStringWithSymbol("gems"));
		idle();

		// Without the symbol, "€0.99" gives "0.99".
		assertEquals("0.99", m_iap.GetLocalisedPriceString("gems"));
		assertEquals("€2.49", m_iap.GetLocalisedPriceStringWithSymbol("noads"));
		assertEquals("€4.99", m_iap.GetLocalisedPriceStringWithSymbol("vip"));
		assertEquals("EUR", m_iap.GetLocalisedPriceStringISOCurrencyCode("vip"));
		// Listed but unknown to the store.
		assertNull(m_iap.GetLocalisedPriceString("gone"));
		assertNull(m_iap.GetLocalisedPriceStringWithSymbol("gone"));
		assertNull(m_iap.GetLocalisedPriceStringISOCurrencyCode("gone"));
	}

	@Test
	public void buyStartsTheFlowAndTheUnpaidAnswerCancels()
	{
		m_iap.SetProductListDictionary(PRODUCTS);
		idle();
		s_calls.clear();

		assertEquals(NmgIAP.PURCHASE_ITEM_REQUESTED, m_iap.PurchaseItem("vip", "payload"));
		// The purchase counts as in progress until the store answers.
		assertEquals(1, m_iap.GetNumTransactionsInProgess());
		idle();
		// The store answers the flow without payment. That is reported as a cancel and ends the
		// transaction.
		assertEquals(List.of("canceled vip"), s_calls);
		assertEquals(0, m_iap.GetNumTransactionsInProgess());

		// Outside the catalogue: fails at once, nothing is started.
		assertEquals(NmgIAP.PURCHASE_ITEM_FAILED, m_iap.PurchaseItem("gone", "payload"));
		assertEquals(0, m_iap.GetNumTransactionsInProgess());
		idle();
		assertEquals(List.of("canceled vip"), s_calls);
	}

	@Test
	public void buyOfAProductTheStoreWithdrewFails()
	{
		m_iap.SetProductListDictionary(PRODUCTS);
		idle();
		s_calls.clear();
		// The products are removed after the catalogue has loaded, so the flow starts but the
		// store answers with a failure.
		BillingClient.reset();

		assertEquals(NmgIAP.PURCHASE_ITEM_REQUESTED, m_iap.PurchaseItem("gems", "payload"));
		idle();
		assertEquals(List.of("failed gems"), s_calls);
		assertEquals(0, m_iap.GetNumTransactionsInProgess());
	}

	@Test
	public void restoreValidatesOwnedPurchasesConsumesConsumablesAndAcknowledgesTheRest() throws Exception
	{
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, signed("gems", "t1", s_storeKey.getPrivate()));
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, signed("noads", "t2", s_storeKey.getPrivate()));
		BillingClient.addOwnedPurchase(BillingClient.SkuType.SUBS, signed("vip", "t3", s_storeKey.getPrivate()));
		s_calls.clear();

		m_iap.RestorePurchases();
		idle();

		assertEquals(List.of("validated gems", "validated noads", "validated vip"), s_calls);
		// Consumed, so the item no longer counts as purchased.
		assertFalse(m_iap.GetIsItemPurchased("gems"));
		assertTrue(m_iap.GetIsItemPurchased("noads"));
		assertTrue(m_iap.GetIsItemPurchased("vip"));
		// The store: the consumable is used up, the others are acknowledged.
		assertEquals(List.of("t2"), tokens(BillingClient.SkuType.INAPP));
		assertTrue(BillingClient.getOwnedPurchases(BillingClient.SkuType.INAPP).get(0).isAcknowledged());
		assertTrue(BillingClient.getOwnedPurchases(BillingClient.SkuType.SUBS).get(0).isAcknowledged());
	}

	@Test
	public void purchasesThatFailVerificationAreSkipped() throws Exception
	{
		// Purchases signed with a key the app does not hold fail VerifyPurchase.
		PrivateKey otherKey = newKeyPair().getPrivate();
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, signed("gems", "t1", otherKey));
		BillingClient.addOwnedPurchase(BillingClient.SkuType.SUBS, signed("vip", "t3", otherKey));
		BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, signed("noads", "t2", s_storeKey.getPrivate()));
		m_iap.SetProductListDictionary(PRODUCTS);
		idle();
		s_calls.clear();

		m_iap.RestorePurchases();
		idle();
		assertEquals(List.of("validated noads"), s_calls);
		assertFalse(m_iap.GetIsItemPurchased("gems"));
		assertFalse(m_iap.GetIsItemPurchased("vip"));

		// Buying an owned product: the store answers with the owned purchase; the unverified one is
		// neither consumed nor acknowledged.
		s_calls.clear();
		assertEquals(NmgIAP.PURCHASE_ITEM_REQUESTED, m_iap.PurchaseItem("gems", "payload"));
		assertEquals(NmgIAP.PURCHASE_ITEM_REQUESTED, m_iap.PurchaseItem("vip", "payload"));
		idle();
		// Owned, unverified products give no callback at all, and the transactions still end at 0.
		assertEquals(List.of(), s_calls);
		assertEquals(0, m_iap.GetNumTransactionsInProgess());
		assertEquals(List.of("t1", "t2"), tokens(BillingClient.SkuType.INAPP));
		assertFalse(BillingClient.getOwnedPurchases(BillingClient.SkuType.SUBS).get(0).isAcknowledged());
	}

	@Test
	public void deinitialiseEndsTheConnectionAndLaterCallsTakeTheNoObserverPath()
	{
		m_iap.SetProductListDictionary(PRODUCTS);
		idle();
		assertNotNull(m_iap.GetLocalisedPriceString("gems"));
		s_calls.clear();

		m_iap.Deinitialise();
		// After Deinitialise the loaded prices are gone, and the calls below fail without reaching
		// the store.
		assertNull(m_iap.GetLocalisedPriceString("gems"));
		assertEquals(NmgIAP.PURCHASE_ITEM_FAILED, m_iap.PurchaseItem("gems", "payload"));
		assertFalse(m_iap.GetIsItemPurchased("noads"));
		m_iap.RestorePurchases();
		idle();
		assertEquals(List.of(), s_calls);
	}
}
