/*
 * Robolectric tests that drive the game's native calls through GameHost.call, passing a method
 * name and JSON arguments. Each test then checks the UI, the started intents or the JSON reply. In
 * every test here that reads a reply, the reply id equals the ndkhelper_event_category sent with
 * the call. Views are reached through private fields by reflection, so those field names and the
 * child order are part of what these tests pin down.
 */
package jp.co.jalmelin.sushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	@Test
	public void J09_loadingIndicatorAppearsOnceAndGoes() throws Exception {
		MainActivity activity = GameHost.start();
		ViewGroup indicators = ReflectionHelpers.getField(activity, "indicatorLayout");
		GameHost.call("ShowLoadingIndicator", "{}");
		GameHost.call("ShowLoadingIndicator", "{}");
		// A second show adds no second indicator, and hiding twice is harmless.
		assertEquals(1, indicators.getChildCount());
		GameHost.call("HideLoadingIndicator", "{}");
		GameHost.call("HideLoadingIndicator", "{}");
		assertEquals(0, indicators.getChildCount());
	}

	@Test
	public void J10_webViewHasBackTitleAndClose() throws Exception {
		MainActivity activity = GameHost.start();
		LinearLayout web = ReflectionHelpers.getField(activity, "webLayout");
		GameHost.call("OpenWebView", "{\"ndkhelper_event_category\":3,\"url\":\"http://example.com/news\",\"title\":\"News\"}");
		// Child 0 is the bar (back button, title, close button) and child 1 is the WebView.
		RelativeLayout bar = (RelativeLayout) web.getChildAt(0);
		WebView page = (WebView) web.getChildAt(1);
		Button back = (Button) bar.getChildAt(0);
		assertEquals("News", ((TextView) bar.getChildAt(1)).getText().toString());
		assertEquals("http://example.com/news", shadowOf(page).getLastLoadedUrl());
		// Back starts disabled and follows canGoBack each time a page finishes loading.
		assertFalse(back.isEnabled());
		shadowOf(page).setCanGoBack(true);
		// Calling the client's onPageFinished directly stands for a finished load.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://example.com/next");
		assertTrue(back.isEnabled());

		// The close button at index 2 removes the bar and the page together.
		bar.getChildAt(2).performClick();
		assertEquals(0, web.getChildCount());
	}

	@Test
	public void J11_confirmRepliesTheButton() throws Exception {
		GameHost.start();
		String confirm = "{\"ndkhelper_event_category\":4,\"title\":\"T\",\"message\":\"Sure?\",\"ok_title\":\"Yes\",\"cancel_title\":\"No\"}";
		GameHost.call("NativeConfirmHandler", confirm);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T", shadowOf(dialog).getTitle().toString());
		assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
		// Positive replies confirm_result "1"; the negative button, below, replies "0".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("1", GameHost.reply(4).getString("confirm_result"));

		GameHost.call("NativeConfirmHandler", confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("0", GameHost.reply(4).getString("confirm_result"));
	}

	@Test
	public void J12_inputAlertRepliesTheEditedText() throws Exception {
		GameHost.start();
		String input = "{\"ndkhelper_event_category\":5,\"text\":\"old\",\"title\":\"Name\",\"message\":\"Your name\"}";
		GameHost.call("InputAlert", input);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the EditText, pre-filled from the call's text.
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("old", edit.getText().toString());
		edit.setText("Taro");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONObject ok = GameHost.reply(5);
		assertEquals("Taro", ok.getString("input_alert_text"));
		assertEquals("1", ok.getString("input_alert_result"));

		GameHost.call("InputAlert", input);
		// Cancel discards the edited text and replies result "0".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		JSONObject cancel = GameHost.reply(5);
		assertEquals("", cancel.getString("input_alert_text"));
		assertEquals("0", cancel.getString("input_alert_result"));
	}

	@Test
	public void J13_sendMailRepliesTheMailResult() throws Exception {
		MainActivity activity = GameHost.start();
		// The escaped newline in the JSON arrives as a real newline in the mail body.
		GameHost.call("SendMail", "{\"ndkhelper_event_category\":6,\"mail_content\":\"line1\\nline2\",\"mail_title\":\"Hi\",\"send_to\":\"a@example.com\"}");
		// The mail app is started for a result under MAIL_RESULT_ID, and that result becomes the
		// reply.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(NDKReciever.MAIL_RESULT_ID, started.requestCode);
		assertEquals("message/rfc822", started.intent.getType());
		assertEquals("a@example.com", started.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", started.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("line1\nline2", started.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// A cancelled result is expected to reply mail_result "0".
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("0", GameHost.reply(6).getString("mail_result"));
	}

	@Test
	public void J14_copyToClipboardReplies() throws Exception {
		MainActivity activity = GameHost.start();
		GameHost.call("CopyToClipboard", "{\"ndkhelper_event_category\":7,\"content\":\"INVITE-1\"}");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("1", GameHost.reply(7).getString("copy_to_clipboard_result"));
		// A call without content replies "0".
		GameHost.call("CopyToClipboard", "{\"ndkhelper_event_category\":7}");
		assertEquals("0", GameHost.reply(7).getString("copy_to_clipboard_result"));
	}

	@Test
	public void J15_appStoreOrItsWebPage() throws Exception {
		MainActivity activity = GameHost.start();
		// First the market: link with the app's own package id is started.
		GameHost.call("RedirectToAppStore", "{}");
		assertEquals(Uri.parse("market://details?id=jp.co.jalmelin.sushi"), shadowOf(activity).getNextStartedActivity().getData());

		// With checkActivities on, Robolectric throws for any intent nothing resolves. The market:
		// link therefore fails, and only the Play web page, given a browser here, can open; the
		// call is expected to fall back to it.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.co.jalmelin.sushi"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
		GameHost.call("RedirectToAppStore", "{}");
		assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void J16_shareOtherSendsTheText() throws Exception {
		MainActivity activity = GameHost.start();
		// With filename and url left blank, the share carries the plain text alone.
		GameHost.call("ShareOther", "{\"ndkhelper_event_category\":8,\"content\":\"Play sushi!\",\"filename\":\"\",\"url\":\"\"}");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Play sushi!", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void J17_canOpenAppMapsEachUrl() throws Exception {
		GameHost.start();
		// Each entry in urls gets its own "1" or "0" under can_open_app_result. Without urls the
		// result is the single string "0".
		GameHost.call("CanOpenApp", "{\"ndkhelper_event_category\":9,\"urls\":[\"com.google.android.gms\",\"com.example.none\"]}");
		JSONObject result = GameHost.reply(9).getJSONObject("can_open_app_result");
		assertEquals("1", result.getString("com.google.android.gms"));
		assertEquals("0", result.getString("com.example.none"));
		GameHost.call("CanOpenApp", "{\"ndkhelper_event_category\":9}");
		assertEquals("0", GameHost.reply(9).getString("can_open_app_result"));
	}

	@Test
	public void J18_openAppByType() throws Exception {
		MainActivity activity = GameHost.start();
		// Type 0 parses an intent: URI, keeping its package and scheme.
		GameHost.call("OpenApp", "{\"ndkhelper_event_category\":10,\"type\":0,\"content\":\"\",\"url\":\"intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end\"}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.scanner", intent.getPackage());
		assertEquals("zxing", intent.getData().getScheme());

		GameHost.call("OpenApp", "{\"ndkhelper_event_category\":10,\"type\":1,\"content\":\"\",\"url\":\"mailto%3Aa%40example.com\"}");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(Uri.parse("mailto:a@example.com"), intent.getData());

		// Type 2 targets a fixed messaging app's contact picker, with content as the text.
		GameHost.call("OpenApp", "{\"ndkhelper_event_category\":10,\"type\":2,\"content\":\"hello\",\"url\":\"\"}");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"), intent.getComponent());
		assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));

		// Type 3 opens http URLs, while an ftp URL starts nothing.
		GameHost.call("OpenApp", "{\"ndkhelper_event_category\":10,\"type\":3,\"content\":\"\",\"url\":\"http://example.com/\"}");
		assertEquals(Uri.parse("http://example.com/"), shadowOf(activity).getNextStartedActivity().getData());
		GameHost.call("OpenApp", "{\"ndkhelper_event_category\":10,\"type\":3,\"content\":\"\",\"url\":\"ftp://example.com/\"}");
		// getNextStartedActivity returns null when nothing has been started since the last read.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
