package jp.co.jalmelin.sushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void J01_startSetsUpTheGameAndSendsOwnedPurchases() throws Exception {
		GameHost.prepareDevice(true, true);
		Purchase owned = new Purchase("{\"productId\":\"gem_equip\",\"orderId\":\"GPA.1\",\"purchaseTime\":5,\"purchaseState\":0}", "sig");
		IabHelper.ownedPurchases.put("gem_equip", owned);
		MainActivity activity = GameHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sushitama://open?i=AB12"))).get();

		JSONObject inventory = GameHost.reply(608695143L);
		assertEquals(0, inventory.getInt("status"));
		assertEquals("GPA.1", inventory.getJSONArray("purchases").getJSONObject(0).getString("identifire"));
		assertTrue(findView(activity.getWindow().getDecorView(), Cocos2dxGLSurfaceView.class));
		assertEquals("sushitama://open?i=AB12", MainActivity.initialURLScheme);
		assertNotNull(activity.ndkReciever);
	}

	static boolean findView(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (findView(((ViewGroup) view).getChildAt(i), type)) {
					return true;
				}
			}
		}
		return false;
	}
}
