/*
 * Connects the Facebook Android SDK to the native side: each public method runs one Facebook
 * action (login, friend list, app requests, feed posts, profile picture download) and reports the
 * outcome as a JSONObject passed to AndroidNDKHelper.SendMessageWithParameters under the caller's
 * event category id. Actions that need a session hand an FBSessionCallback to withSession (read
 * access with user_friends) or withPublishSession (publish_actions). These run the callback at
 * once when the active session already has the permission; otherwise they store it in the static
 * pendingAction and open a session or ask for the permission. FacebookSessionChanged later replays
 * pendingAction, and every callback does nothing while the state is OPENING. Because pendingAction
 * is a single static slot, only one waiting action exists at a time, and a new request replaces
 * the stored one.
 */
package jp.co.jalmelin.sushi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only userDetail belongs to an instance; pendingAction, permissionRequesting, isOpening and the
 * delete and share bookkeeping are static, so all instances share one session flow.
 */
public class FacebookHelper{
	
	//コールバックの保持
	private static FBSessionCallback pendingAction = null;
	/**
	 * Set true by withSession right after it asks for user_friends. If withSession is entered
	 * again while this is still true and the permission is still missing, the callback runs at
	 * once so it can report failure instead of asking again. Every callback that finds
	 * user_friends present or missing sets it back to false.
	 */
	private static boolean permissionRequesting = false;
	//ログイン中であるか
	private static boolean isOpening = false;

	
	//ユーザー詳細
	private GraphUser userDetail = null;

	/*
	 * FBSessionからのコール 
	 */
	public void FacebookSessionChanged(Session session, SessionState state, Exception exception) {	
		// State-change entry point: it replays the stored callback with the current session. It
		// does not clear pendingAction itself; the callbacks do that once they have sent a result,
		// so a callback that returns early on OPENING stays stored for the next change.
		displayLog("[FB] FacebookSessionChanged <" + state + ">");
	
		//ログイン中に来たCLOSED_LOGIN_FAILEDは無視する
		if(isOpening && state == SessionState.CLOSED_LOGIN_FAILED){
			// isOpening is true only while withSession or withPublishSession is opening a fresh
			// session. A CLOSED_LOGIN_FAILED arriving then is dropped without running
			// pendingAction, so the stored callback waits for the next change. The flag is reset
			// here, so only the first such notice is dropped.
			displayLog("[FB] FacebookSessionChanged : Ignore closed login failed");
			isOpening = false;			
			return;
		}
			
		// Runs for any state that gets this far, including OPENING and closed states; each
		// callback reads the state and decides for itself whether to report, wait or fail.
		if (pendingAction != null) {
			displayLog("[FB] FacebookSessionChanged : has pendingCallback");
			pendingAction.onSessionChange(session);
		}else{
			displayLog("[FB] FacebookSessionChanged : no pendingCallback");
		}
		// Cleared after every notice, so the CLOSED_LOGIN_FAILED filter above applies only to the
		// first state change after an open starts.
		isOpening = false;
	}
	  
	  
	/****************************************************
	 * ログイン処理
	 * このメソッドで、publish以外のすべての権限を取得します。
	 * 
	 * rt : facebook_login_result :  ログイン成功であるか
	 * facebook_user_result : ユーザー情報
	 */
	public void login(final Long eventCategoryId) {
		// Result flow: success sends facebook_user_result holding the getGraphUserJSON object.
		// Failure sends facebook_login_result "0", and a Graph error also adds an error message.
		// Permissions are gathered by withSession, which asks for user_friends if needed.
		displayLog("[FB] login");
		
		// The callback may run immediately (session already open with user_friends) or later from
		// FacebookSessionChanged after an open or permission request.
		withSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {
			
				//セッションが開いたらユーザー情報を取得
				if(session.getState() != SessionState.OPENING){
					//セッションが終えている場合				
					if(session.isOpened()){
						//ユーザー情報取得
						if(session.getPermissions().contains("user_friends")){
							//基本情報
							permissionRequesting = false;
							// Fetches the signed-in user's profile asynchronously; pendingAction
							// stays set until this request's callback finishes.
							Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									MainActivity.DebugLog("[FB:login] response successful");

									//ユーザ取得 
								    if (user != null) {
								    	MainActivity.DebugLog("[FB:login] user get successful");
								        // Kept on the instance so later code can reuse the last
								        // fetched user; it is overwritten on each successful
								        // login.
								        userDetail  = user;
								        
								        //ネイティブへデータ送信
								    	JSONObject prmsToSend = null;
								        try {
								             prmsToSend = new JSONObject();
								             // getGraphUserJSON leaves out any field the user
								             // object returns as null, so the native side can
								             // receive an object without, for example, username.
								             prmsToSend.put("facebook_user_result", getGraphUserJSON(userDetail));
								         } catch (JSONException e) {
								             e.printStackTrace();
								         }
								        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
								    }else{
								    	// A null user gives facebook_login_result "0" with no
								    	// error text; the separate error check below may then send
								    	// a second message for the same event.
								    	sendErrorResponse(eventCategoryId, "facebook_login_result","0");
								    	MainActivity.DebugLog("[FB:login] user not retrived");
								    	displayToast("[FB:login] user not retrived");
								    }
								    
								    //エラー処理 
								    if (response.getError() != null) {
								    	// This check does not depend on the user check, so a null
								    	// user together with a Graph error sends two messages: the
								    	// plain "0" and then "0" with the error message.
								    	MainActivity.DebugLog("[FB:login] response error");
								    	displayToast("[FB:login] Response error");
								    	JSONObject prmsToSend = null;
								        try {
								             prmsToSend = new JSONObject();
								             prmsToSend.put("facebook_login_result", "0");
								             prmsToSend.put("error",response.getError().getErrorMessage() ); 
								         } catch (JSONException e) {
								             e.printStackTrace();
								         }
								        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
								    }
								    
								    //コールバックを破棄
								    pendingAction = null;
								}
							});
							
							// Runs off the calling thread; the result reaches native code only
							// from onCompleted above.
							request.executeAsync();
						}else{
							// The session is open but user_friends was not granted, for example
							// when the user declined the extra permission. Resetting
							// permissionRequesting lets the next withSession call ask again.
							displayLog("[FB] login : Permission not found");
							sendErrorResponse(eventCategoryId, "facebook_login_result","0");
							//コールバックを破棄
							pendingAction = null;
							permissionRequesting = false;
						}
					}else{
						// The callback ran with a closed or failed session, so no profile is
						// fetched and the caller gets "0".
						displayLog("[FB:login] session open error");
						sendErrorResponse(eventCategoryId, "facebook_login_result","0");
						//コールバックを破棄
						pendingAction = null;
					}
				}
			}
		});
	}

	
	/****************************************************
	 * 	初期ログイン。
	 * 	ログインを行い、必要な権限があればFB上に投稿を行う
	 */
	public void initialLogin(final Long eventCategoryId, final String title, final String content, final String url,final String filename) {
		// Opens with publish permissions so that one login can post and also fetch the profile.
		// When publish_actions is granted, a share_result message goes out as well as the user
		// message.
		displayLog("[FB] initialLogin");
			withPublishSession(new FBSessionCallback() {
				@Override
				public void onSessionChange(Session session) {
					// OPENING only logs and leaves pendingAction in place, so the same callback
					// runs again on the next state change.
					if(session.getState() == SessionState.OPENING){
						displayLog("[FB] initialLogin : opening");
					} else if(session.isOpened()){
						displayLog("[FB] initialLogin : opened");
						if(session.getPermissions().contains("publish_actions")){
							displayLog("[FB] initialLogin : has publish_actions");
							// shareFacebook goes through withPublishSession again. Because the
							// session is now open with publish_actions, its callback runs at once
							// and posts to me/feed with the given title, content and url; filename
							// is passed along but shareFacebook does not read it.
							shareFacebook(eventCategoryId, title, content, filename, url);
						}
						// Checked whether or not the post ran, so with both permissions the native
						// side gets a share_result message and a facebook_user_result message for
						// the same event id.
						if(session.getPermissions().contains("user_friends")){
							displayLog("[FB] initialLogin : has user_friends");
							//ユーザ情報取得
							permissionRequesting = false;
							// The same profile fetch and reporting as in login, with log tags
							// naming initialLogin.
							Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									MainActivity.DebugLog("[FB:initialLogin] response successful");
										
									//ユーザ取得 
								    if (user != null) {
								    	MainActivity.DebugLog("[FB:initialLogin] user get successful");
								        userDetail  = user;
								        //ネイティブへデータ送信
								    	JSONObject prmsToSend = null;
								        try {
								             prmsToSend = new JSONObject();
								             prmsToSend.put("facebook_user_result", getGraphUserJSON(userDetail));
								         } catch (JSONException e) {
								             e.printStackTrace();
								         }
								        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
								    }else{
								    	sendErrorResponse(eventCategoryId, "facebook_login_result","0");
								    	MainActivity.DebugLog("[FB:initialLogin] user not retrived");
								    	displayToast("[FB:initialLogin] user not retrived");
								    }
								    
								    //エラー処理 
								    if (response.getError() != null) {
								    	MainActivity.DebugLog("[FB:initialLogin] response error");
								    	displayToast("[FB:initialLogin] Response error");
								    	JSONObject prmsToSend = null;
								        try {
								             prmsToSend = new JSONObject();
								             prmsToSend.put("facebook_login_result", "0");
								             prmsToSend.put("error",response.getError().getErrorMessage() ); 
								         } catch (JSONException e) {
								             e.printStackTrace();
								         }
								        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
								    }
								    
								    //コールバックを破棄
								    pendingAction = null;
								}
							});
							
							request.executeAsync();
						}else{
							// Without user_friends the login is reported as failed ("0"), even
							// when the share above has already been started.
							displayLog("[FB] initialLogin : Permission not found");
							sendErrorResponse(eventCategoryId, "facebook_login_result","0");
							//コールバックを破棄
							pendingAction = null;
							permissionRequesting = false;
						}
					}else{
						// A closed session after the publish open, for example a cancelled login,
						// is reported as a failed login.
						displayLog("[FB:login] session open error");
						sendErrorResponse(eventCategoryId, "facebook_login_result","0");
						//コールバックを破棄
						pendingAction = null;
					}
				}
			});
	}
	
	/****************************************************
	 * ログアウト処理
	 */
	public void logout() {
		// Closing the active session does not touch pendingAction or the permission flags, so a
		// callback stored before logout can still be replayed by a later state change.
		displayLog("[FB:logout]");
		Session session = Session.getActiveSession();
		if(session != null){
			session.close();
		}
	}
	
	
	/**
	 * フレンド取得<br/>
	 * 
	 * rt : facebook_friend_result : フレンドのユーザー情報で構成される配列
	 *
	 */
	public void getFriends(final Long eventCategoryId) {
		// Reports facebook_friend_result as a JSON array of getGraphUserJSON objects. Every
		// failure branch shown here sends an empty array under the same key, so the receiver gets
		// the same shape on success and failure.
		withSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {

				// セッションがオープンしたらフレンド情報を取得
				if (session.getState() != SessionState.OPENING) {
					// セッションが開いていた場合
					if (session.isOpened()) {
						//フレンド取得
						if(session.getPermissions().contains("user_friends")){
							// Asks for the user's friend list; with only user_friends granted, the
							// Graph API returns friends who also use the app.
							Request request = Request.newMyFriendsRequest(session,new Request.GraphUserListCallback() {
									@Override
									public void onCompleted(List<GraphUser> users,Response response) {
										try {
											//ユーザー情報をJSONに変換する
											JSONArray array = new JSONArray();

											// Each entry is re-cast to GraphUser before
											// conversion, so the same five fields are read for
											// every friend.
											for (Iterator<GraphUser> iterator = users.iterator(); iterator.hasNext();) {
								                GraphUser user = iterator.next().cast(GraphUser.class);
								                JSONObject json = getGraphUserJSON(user);
								                array.put(json);
								            }

											//ネイティブへデータ送信
											JSONObject prmsToSend = new JSONObject();
											// pendingAction is cleared only after the message has
											// been handed off.
											prmsToSend.put("facebook_friend_result",array);
											AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

											//コールバックを破棄
											pendingAction = null;
										} catch (JSONException e) {
											// Any JSONException while building the array drops the
											// partial list and sends an empty array instead.
											e.printStackTrace();
											//空配列の送信
											try {
												JSONArray array = new JSONArray();
												JSONObject prmsToSend = new JSONObject();
												prmsToSend.put("facebook_friend_result",array);
												AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

												//コールバックを破棄
												pendingAction = null;
											} catch (JSONException sub_e) {
												sub_e.printStackTrace();
											}
											//コールバックを破棄
											pendingAction = null;
										}
									}
							});
							request.executeAsync();
						}else{
							// The session is open but user_friends is missing: an empty array is
							// sent, and permissionRequesting is reset so a later call asks again.
							displayLog("[FB] getFriends : Permission not found");
							//空配列の送信
							try {
								JSONArray array = new JSONArray();
								JSONObject prmsToSend = new JSONObject();
								prmsToSend.put("facebook_friend_result",array);
								AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							//コールバックを破棄
							pendingAction = null;
							permissionRequesting = false;
						}
					}else{
						// A session that did not open also gives an empty friend array, so it
						// cannot be told apart from having no friends.
						displayLog("[getFriends] session open error");
						//空配列の送信
						try {
							JSONArray array = new JSONArray();
							JSONObject prmsToSend = new JSONObject();
							prmsToSend.put("facebook_friend_result",array);
							AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//コールバックを破棄
						pendingAction = null;
					}
				}
			}
		});
	}

	/****************************************************
	* facebook リクエスト送信
	* @param facebook_user_idをJSONArrayの形で引数にとる
	* 
	* rt : facebook_send_request_result : リクエスト送信結果
	*/
	public void sendRequest(final Long eventCategoryId,JSONArray fbUserIds, String title, String message, String data) {
		// Shows the Requests dialog addressed to the given ids and reports
		// facebook_send_request_result "1" once the dialog returns a request id. Cancellation,
		// errors, a missing permission and a closed session each report "0".
		withSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {
				
				//セッションがオープンしたらリクエストを送信
				if(session.getState() != SessionState.OPENING){
					//セッションが開いていた場合				
					if(session.isOpened()){
							//リクエストダイアログの表示
						if(session.getPermissions().contains("user_friends")){
							// title, message and data go straight into the dialog parameters; data
							// is carried with the request and comes back in processRequest as the
							// data property.
							Bundle params = new Bundle();
							params.putString("title", title);
							params.putString("message", message);
							params.putString("data", data);
							
							//ノーティフィケーション無効にしたい場合
							params.putString("frictionless", "1");
														
						        
						    // Builds the to parameter. One id is sent as is; several are joined
						    // with commas, for example ["111","222"] gives "111,222". A
						    // JSONException leaves to unset and the dialog still opens.
						    try {
						        	//fb_idを抜き出す。
							    	if(fbUserIds.length() == 1){
							    		params.putString("to", fbUserIds.get(0).toString());

							    	}else{
							    		ArrayList<String> friendPPID = new ArrayList<String>();
							    		for (int i = 0; i < fbUserIds.length(); i++) {
							    			friendPPID.add(fbUserIds.get(i).toString());
							    		}
							    		params.putString("to", TextUtils.join(",", friendPPID));
							    	}
							    } catch (JSONException e) {
							    }
					    
							// The dialog is built with Session.getActiveSession(), not the session
							// given to this callback; withSession makes the session it uses active
							// in every branch.
							WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(MainActivity.getActivity(),Session.getActiveSession(), params))
		                		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
				                    @Override
				                    public void onComplete(Bundle values,FacebookException error) {
				                        //ダイアログの結果を処理
				    			        if (error != null) {
				    			            // Closing the dialog arrives as
				    			            // FacebookOperationCanceledException; like other
				    			            // errors it reports "0" and differs only in the log
				    			            // and toast text.
				    			            if (error instanceof FacebookOperationCanceledException) {
				    			            	MainActivity.DebugLog("[FB:sendRequest] Request canceled");
				    			            	//コールバックを破棄
				    			            	pendingAction = null;
				    			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
				    			            	displayToast("[FB:sendRequest] Request cancelled");
				    			            } else {
				    			            	MainActivity.DebugLog("[FB:sendRequest] Network error");
				    			            	//コールバックを破棄
				    			            	pendingAction = null;
				    			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
				    			            	displayToast("[FB:sendRequest] Network Error");
				    			            }
				    			        } else {
				    			            // A finished dialog without a request value means the
				    			            // user left without sending, which is also reported as
				    			            // "0".
				    			            final String requestId = values.getString("request");
				    			            if (requestId != null) {
				    			            	MainActivity.DebugLog("[FB:sendRequest] ==============");
				    			            	MainActivity.DebugLog("[FB:sendRequest] "+values.toString());
				    			            	MainActivity.DebugLog("[FB:sendRequest] ==============");
				    			            	
				    			            	//ネイティブへデータ送信
										    	JSONObject prmsToSend = null;
										        try {
										             prmsToSend = new JSONObject();
										             prmsToSend.put("facebook_send_request_result", "1");
										         } catch (JSONException e) {
										             e.printStackTrace();
										         }
										        
										        //コールバックを破棄
						    			        pendingAction = null;
										        // pendingAction is cleared before the success
										        // message is sent, so if the receiver starts another
										        // action, that action can store its own callback.
										        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
				    			            } else {
				    			            	MainActivity.DebugLog("[FB:sendRequest] Request cancelled");
				    			            	//コールバックを破棄
				    			            	pendingAction = null;
				    			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
				    			            	displayToast("[FB:sendRequest] Request cancelled");
				    			            }
				    			        }
				                    }
		                		}).build();
		                		requestsDialog.show();
						}else{
							displayLog("[FB] sendRequest : Permission not found");
			            	// The open session lacks user_friends, so no dialog is shown and
			            	// permissionRequesting is reset for the next attempt.
			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
							//コールバックを破棄
			            	pendingAction = null;
			            	permissionRequesting = false;
						}
					}else{
		            	//コールバックを破棄
		            	pendingAction = null;
		            	// A closed session reports "0" for the same key as a cancelled request.
		            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
					}
				}
			}
		});
	}
	
	/****************************************************
	* facebook 招待リクエスト送信
	* @param 除外するfacebook_user_idをJSONArrayの形で引数にとる
	* 
	* rt : facebook_send_request_result : 送信先のfacebook_user_idの配列
	*/
	public void sendInviteRequest(final Long eventCategoryId,JSONArray excludefbUserIds, String title, String message, String data) {
		// Shows the Requests dialog with some friends left out and reports the ids the request was
		// actually sent to as a JSON array under facebook_send_request_result. Failures send the
		// string "0" under that same key, so the receiver must check the value's type.
		withSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {
				
				//セッションがオープンしたらリクエストを送信
				if(session.getState() != SessionState.OPENING){
					//セッションが開いていた場合				
					if(session.isOpened()){
							//リクエストダイアログの表示
						if(session.getPermissions().contains("user_friends")){
			    			// Clears the request flag as soon as user_friends is confirmed, before
			    			// the dialog opens.
			    			permissionRequesting = false;
							Bundle params = new Bundle();
							params.putString("title", title);
							params.putString("message", message);
							params.putString("data", data);
							
							//ノーティフィケーション無効にしたい場合
							params.putString("frictionless", "1");
														
							try {
								// JSONArray.join quotes string values, so ids "1" and "2" become
								// ["1","2"], and numeric ids 1 and 2 become [1,2]; the brackets
								// turn the joined text into a JSON list.
								params.putString("exclude_ids", "["+excludefbUserIds.join(",")+"]");
						    } catch (JSONException e) {
						    	MainActivity.DebugLog("[FB:sendInviteRequest] Making parameter error");
				            	// After this "0" the code still goes on to show the dialog, whose
				            	// own result is sent later under the same key.
				            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
						    }
					    	MainActivity.DebugLog("[FB:sendInviteRequest] paramter :"+ params.toString());
					    
							WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(MainActivity.getActivity(),Session.getActiveSession(), params))
		                		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
				                    @Override
				                    public void onComplete(Bundle values,FacebookException error) {
				                        //ダイアログの結果を処理
				    			        if (error != null) {
				    			            if (error instanceof FacebookOperationCanceledException) {
				    			            	MainActivity.DebugLog("[FB:sendInviteRequest] Request canceled");
				    			            	//コールバックを破棄
				    			            	pendingAction = null;
				    			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
				    			            	displayToast("[FB:sendRequest] Request cancelled");
				    			            } else {
				    			            	MainActivity.DebugLog("[FB:sendInviteRequest] Network error");
				    			            	//コールバックを破棄
				    			            	pendingAction = null;
				    			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
				    			            	displayToast("[FB:sendInviteRequest] Network Error");
				    			            }
				    			        } else {
				    			            // The dialog returns the new request id under request,
				    			            // and the recipients under keys such as to[0] and
				    			            // to[1].
				    			            final String requestId = values.getString("request");
				    			            if (requestId != null) {
				    			            	MainActivity.DebugLog("[FB:sendInviteRequest] "+values.toString());
				    			            	//ネイティブへデータ送信
										    	JSONObject prmsToSend = null;
										        try {
										             prmsToSend = new JSONObject();
										             JSONArray sendArray = new JSONArray();							        
										             // Collects every value whose key starts with to[;
										             // for example {request: r1, to[0]: 123, to[1]: 456}
										             // gives ["123","456"]. The order follows the
										             // Bundle's key set, not the index in the key.
										             Iterator<String> ite = values.keySet().iterator();
										             while (ite.hasNext()) {
										                 String key = ite.next();
										                 if(key.startsWith("to[")){
												          	sendArray.put(values.getString(key));
												          	 MainActivity.DebugLog("[FB:sendInviteRequest] "+values.getString(key));
										                 }
										             }
										             prmsToSend.put("facebook_send_request_result", sendArray);
										             MainActivity.DebugLog("[FB:sendInviteRequest] "+prmsToSend.toString());
										         } catch (JSONException e) {
										             e.printStackTrace();
										         }
								            	//コールバックを破棄
						    			        pendingAction = null;
										        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
				    			            } else {
				    			            	MainActivity.DebugLog("[FB:sendInviteRequest] Request cancelled");
				    			            	//コールバックを破棄
				    			            	pendingAction = null;
				    			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
				    			            	displayToast("[FB:sendInviteRequest] Request cancelled");
				    			            }
				    			        }
				                    }
		                		}).build();
		                		requestsDialog.show();
						}else{
							// The log tag says sendRequest, but this branch belongs to the invite
							// flow and reports through the same key.
							displayLog("[FB] sendRequest : Permission not found");
			            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
							//コールバックを破棄
			            	pendingAction = null;
			            	permissionRequesting = false;
						}
					}else{
		            	//コールバックを破棄
		            	pendingAction = null;
		            	// A closed session reports "0" without showing the dialog.
		            	sendErrorResponse(eventCategoryId, "facebook_send_request_result","0");
					}
				}
			}
		});
	}
	
	/**
	 * リクエスト一覧取得<br/>
	 * 
	 */
	public void readAllRequest(final Long eventCategoryId) {
		// Reads the signed-in user's pending app requests from /me/apprequests and sends their
		// data array as facebook_request_list_result; errors and empty responses send "0".
		withSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {
				// セッションがオープンしたらリクエスト一覧を取得
				if (session.getState() != SessionState.OPENING) {
					// セッションが開いていた場合
					if (session.isOpened()) {
						//リクエスト一覧取得
							Request request = new Request(session, "/me/apprequests",null, HttpMethod.GET,new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									// A Graph error here means the call completed with an error;
									// network and permission failures both arrive this way.
									if (response.getError() != null) {
								    	//コールバックを破棄
								    	pendingAction = null;
								    	sendErrorResponse(eventCategoryId, "facebook_request_list_result","0");
									} else {
									    GraphObject obj = response.getGraphObject();
									    // No graph object means no JSON body to read, which is
									    // handled the same way as an error.
									    if (obj == null) {
									    	//コールバックを破棄
									    	pendingAction = null;
									    	sendErrorResponse(eventCategoryId, "facebook_request_list_result","0");
									    } else {
									    	JSONObject json = obj.getInnerJSONObject();
									    	MainActivity.DebugLog("[FB:readAllRequest] response : "+json.toString());
											//ネイティブへデータ送信
									    	JSONObject prmsToSend = null;
									        try {
									             prmsToSend = new JSONObject();
									             // If the body has no data array, the JSONException
									             // is only printed and an empty JSONObject is still
									             // sent to the native side.
									             prmsToSend.put("facebook_request_list_result", json.getJSONArray("data") ) ;
									         } catch (JSONException e) {
									             e.printStackTrace();
									         }

											//コールバックを破棄
								            pendingAction = null;
									        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
									    }
								    }
							    }
							});
							request.executeAsync();
					}else{
			    		//コールバックを破棄
			    		pendingAction = null;
			    		// A session that did not open reports "0" under the list key.
			    		sendErrorResponse(eventCategoryId, "facebook_request_list_result","0");
					}
				}
			}
		});
	}
	
	/**
	 * リクエスト削除<br/>
	 * 
	 */
	private static Long deleteEventCategoryId;
	/**
	 * Queue of request ids still to delete; deleteRequestRecursive always works on the head, index
	 * 0.
	 */
	private static ArrayList<String> pendingDeleteRequestIds = new ArrayList<String>();
	/**
	 * Ids whose DELETE came back without error during the current run; cleared after the final
	 * report.
	 */
	private static ArrayList<String> processedDeleteRequestIds = new ArrayList<String>();

	/**
	 * Queues the given request ids and deletes them one by one once the session is open. The ids
	 * that were deleted are reported under facebook_request_list_result to the event id saved in
	 * deleteEventCategoryId.
	 */
	public void deleteRequest(Long eventCategoryId,JSONArray requestIds) {    		
		deleteEventCategoryId = eventCategoryId;

		try {
		  for(int i = 0;i<requestIds.length();i++){
			  // Ids are appended to a shared queue, so ids left from an earlier run that never
			  // started are deleted in this run too. If getString fails partway, the ids read
			  // before it stay queued.
			  pendingDeleteRequestIds.add(requestIds.getString(i));
		  }
		} catch (JSONException e1) {
			e1.printStackTrace();
			MainActivity.DebugLog("[FB:deleteRequest] delete request error");
		}
		
		//コールバック
		withSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {
				//セッションがオープンしたら受け取ったリクエストを１つずつ削除
				if(session.getState() != SessionState.OPENING){
					//セッションが開いていた場合				
					if(session.isOpened()){
						// Starts the delete chain. If the session did not open, the queue is left
						// as is and no message is sent; those ids wait for the next deleteRequest
						// call.
						deleteRequestRecursive();
					}else{
			    		//コールバックを破棄
			    		pendingAction = null;
					}
				}
			}	
		});
	}

	/**
	 * Deletes the queue head, and its completion callback calls this method again, so DELETEs run
	 * strictly one after another until the queue is empty. For example, with [a, b], a failing and
	 * b succeeding, the report is ["b"].
	 */
	private void deleteRequestRecursive(){
		// An empty queue ends the chain; this is also reached at once when deleteRequest is given
		// an empty array.
		if(pendingDeleteRequestIds.size() == 0){
			JSONObject prmsToSend = null;
	        try {
	             prmsToSend = new JSONObject();
	             //削除に成功したものだけを送信
	             JSONArray array = new JSONArray();
	             for (String id : processedDeleteRequestIds) {
	            	 array.put(id);
	             }
	             // Uses the same key as readAllRequest, but here the array holds only the
	             // successfully deleted ids.
	             prmsToSend.put("facebook_request_list_result", array ) ;
	         } catch (JSONException e) {
	             e.printStackTrace();
	         }
	        MainActivity.DebugLog("[FB:deleteRequestRecursive] All deleted : "+prmsToSend.toString());
	        
	        //コールバックを破棄
	        pendingAction = null;
	        // Sent to the event id saved by the last deleteRequest call; the processed list is
	        // cleared after sending so the next run starts empty.
	        AndroidNDKHelper.SendMessageWithParameters(deleteEventCategoryId, prmsToSend);
	        
	        //一覧を初期化
	        processedDeleteRequestIds.clear();
		}else{
			//リクエスト一覧の削除処理
			Request deleteRequest = new Request(Session.getActiveSession(), pendingDeleteRequestIds.get(0), null, HttpMethod.DELETE,new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
			    	// The head is read and removed only when the response arrives. Because the
			    	// next DELETE starts only after this, the head still matches the request that
			    	// just completed.
			    	String id = pendingDeleteRequestIds.get(0);
			    	MainActivity.DebugLog("[FB:deleteRequestRecursive] deleted : "+id);
			    	pendingDeleteRequestIds.remove(0);
			    	// Failed deletes are dropped from the queue without a retry and are not
			    	// reported.
			    	if(response.getError() == null){
			    		processedDeleteRequestIds.add(id);
			    	}
	    			// Recursion through the async callback keeps a single DELETE in flight and
	    			// avoids deep stack growth.
	    			deleteRequestRecursive();
				}
			});
			// The request path is the request id itself, with the DELETE method.
			deleteRequest.executeAsync();
		}
	}
	
	/**
	 * リクエスト処理<br/>
	 * 
	 */
	public void processRequest(String requestId) {
		//1つのリクエストを取得
		//ネイティブに送信する
		//リクエストを削除する。
		
		//リクエスト処理してもらう
		if(requestId != null){
			// A null id does nothing, not even a message to native code.
			MainActivity.DebugLog("[FB:processRequest] process request : "+requestId);
			
			// A final copy, so the anonymous callbacks below can use the id.
			final String rid = requestId;
			
			//コールバック
			withSession(new FBSessionCallback() {
				@Override
				public void onSessionChange(Session session) {
					//セッションがオープンしたらリクエストを取得して処理後に削除
					if(session.getState() != SessionState.OPENING){
						//セッションが開いていた場合				
						if(session.isOpened()){
							// Fetches the app request object by its id so that its data field can
							// be passed on.
							Request GETUserRequest = new Request(session, rid, null, HttpMethod.GET,
						        new Request.Callback() {
						          public void onCompleted(Response response) {
						            // Whatever the GET returned, this callback ends by sending a
						            // DELETE for the same id, so the request is removed even when
						            // its data could not be read or sent.
						            GraphObject graphObject = response.getGraphObject();
						            FacebookRequestError error = response.getError();
						            if (graphObject != null) {
						                // data is read as a String and parsed again, so it must
						                // hold JSON object text; the parsed object is sent back
						                // out as a string under data.
						                if (graphObject.getProperty("data") != null) {
						                    try {
						                        JSONObject data = new JSONObject(
						                            (String) graphObject
						                                .getProperty("data"));
						                        // Process the data here
						                        JSONObject prmsToSend = null;
										        try {
										             prmsToSend = new JSONObject();
										             prmsToSend.put("facebook_handle_request_result", "1");
										             prmsToSend.put("id", rid);
										             prmsToSend.put("data",data.toString());
										         } catch (JSONException e) {
										             e.printStackTrace();
										         }
										        
											    // A fixed event category id is used because
											    // processRequest takes no event id from its caller.
											    Long eventCategoryId = 3131658560L;
										        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
										        
										        //コールバックを破棄
					    				        pendingAction = null;
					    				        // pendingAction is cleared only on this success
					    				        // path; the failure paths below just log.
					    				        MainActivity.DebugLog("[FB:processRequest] send request to native : "+prmsToSend.toString());
						                    } catch (JSONException e) {
						                    	// Data that is not valid JSON object text is logged
						                    	// and not sent, but the request is still deleted
						                    	// below.
						                    	MainActivity.DebugLog("[FB:processRequest] error parse request data");
						                    }
						                } else if (error != null) {
						                	// A graph object without data is logged only when the
						                	// response also carries an error; otherwise that case
						                	// passes silently.
						                	MainActivity.DebugLog("[FB:processRequest] request data empty!");
						                }
						            }else{
						            	// With no graph object nothing is sent, and the delete
						            	// below still runs.
						            	MainActivity.DebugLog("[FB:processRequest] no graph object");
						            }
						          
						            //リクエストを削除するリクエストを作成
						            Request deleteRequest = new Request(Session.getActiveSession(), rid, null, HttpMethod.DELETE,new Request.Callback() {
						          		@Override
						          		public void onCompleted(Response response) {
						          			MainActivity.DebugLog("[FB:processRequest] request deleted");
						          		}
						              });
						            //リクエストを削除
						            Request.executeBatchAsync(deleteRequest);            
						          }
							});
							// executeBatchAsync with one request runs it asynchronously just as
							// executeAsync would.
							Request.executeBatchAsync(GETUserRequest);
						}else{
				    		//コールバックを破棄
				    		pendingAction = null;
						}
					}
				}
			});
		}
	}
	

	/****************************************************
	* ダウンロード
	*/
	public void downloadProfilePicture(Long eventCategoryId, String facebookId, String facebookUserName) {
		String url = "https://graph.facebook.com/" + facebookId + "/picture";
		downloadProfilePictureRequest(eventCategoryId, facebookId, url);
	}
	
	/****************************************************
	* ダウンロードリクエストの実体
	*/
	final private void downloadProfilePictureRequest(final Long eventCategoryId, final String facebookId, String url) {
		// Downloads a picture to a temporary file, rounds its corners and saves it as PNG in the
		// cache. The result goes to native code as user_id with status 200 and filePath, or status
		// 0 on any failure.
		MainActivity.DebugLog("[FB] start to download : " + url);
		
		AsyncHttpClient client = new AsyncHttpClient();
		// FileAsyncHttpResponseHandler writes the body to a temporary file tied to the activity
		// context and passes that file to onSuccess.
		client.get(url, new FileAsyncHttpResponseHandler(MainActivity.getActivity()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File downloadedFile) {
				// One file per user id, for example fb_123.png under the cache directory's
				// pictures folder; a later download for the same id overwrites it.
				String fileName = "fb_" + facebookId + ".png";
				String filePath = FileHelper.getCacheDirectory() + "/pictures/";
				
				// mkdir creates only the last folder level, and its result is ignored; if the
				// folder cannot be made, the FileOutputStream below throws and status 0 is
				// reported.
				new File(filePath).mkdir();
				File file = new File(filePath, fileName);

				try {
					// decodeFile returns null for data it cannot decode; this line and the writes
					// below sit in one try block, so any exception ends in
					// sendDownloadPictureError with status 0.
					Bitmap bm = ImageHelper.roundCorner(BitmapFactory.decodeFile(downloadedFile.getAbsolutePath()), 5.0F);
					FileOutputStream out = new FileOutputStream(file);
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					MainActivity.DebugLog("[FB] download picture write ok : " + file.getAbsolutePath());
					
					//ネイティブへデータ送信
					JSONObject prmsToSend = null;
					try {
						prmsToSend = new JSONObject();
						prmsToSend.put("user_id", ""+facebookId);
						// 200 is a fixed success marker, not the HTTP status from onSuccess.
						prmsToSend.put("status", 200);
						prmsToSend.put("filePath", file.getAbsolutePath());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
				} catch (Exception e) {
					//file write error
					MainActivity.DebugLog("[FB] download picture download error");
					//エラーフラグを立てる
					sendDownloadPictureError(eventCategoryId, facebookId, 0);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// HTTP and network failures report status 0 rather than the received statusCode.
				sendDownloadPictureError(eventCategoryId, facebookId, 0);
			}
		});
	}
	
	/****************************************************
	* ダウンロード時のエラー処理
	*/
	final private void sendDownloadPictureError(Long eventCategoryId, String facebookId, int statusCode) {
		//エラーフラグを立てる
		JSONObject prmsToSend = null;
		// Builds the failure message: user_id and the given status with no filePath. The callers
		// shown here pass 0.
		try {
			prmsToSend = new JSONObject();
			prmsToSend.put("user_id", facebookId);
			prmsToSend.put("status", statusCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);	
	}


	
	/****************************************************
	* JSONの取得
	*/
	private static <T extends GraphObject> List<T> typedListFromResponse(Response response, Class<T> clazz) {
	    // Reads a paged Graph response as a GraphMultiResult and casts its data list to clazz. It
	    // returns null when the response has no such object or no data list.
	    List<T> list = null;
	    GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
	    if (multiResult != null) {
	        GraphObjectList<GraphObject> data = multiResult.getData();
	        if (data != null) {
	            // castToListOf gives a typed view of the list, so each element is read through the
	            // GraphObject interface for clazz.
	            list = data.castToListOf(clazz);
	        }
	    }
	    return list;
	}
	
	/****************************************************
	* シェア ダイアログを利用して行う
	*/	
	public void shareFacebookDialog(final Long eventCategoryId, final String title,final String content,final String filename,final String url) {
		//イベントカテゴリIDの保持
		shareEventCategoryId = eventCategoryId;
		
		// Posts through the feed dialog instead of a direct API call, so the user sees and
		// confirms the story. Results go out as share_result; filename is accepted but not used.
		withPublishSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {
				//セッションがオープンしたらシェアを行う
				if(session.getState() != SessionState.OPENING){
					//セッションが開いていた場合				
					if(session.isOpened()){
							//投稿処理の実行
						if(session.getPermissions().contains("publish_actions")){
							try {
								Bundle params = new Bundle();
								
		    	            	// The dialog gets name, description and link; a null url simply
		    	            	// leaves link empty in the Bundle.
		    	            	params.putString("name", title);
		    	            	params.putString("description", content);
			    	            params.putString("link", url);
					    	       
		    	            	// The dialog outcome shows a debug toast and is sent as share_result,
		    	            	// "1" with post_id when posted, else "0".
		    	            	WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(MainActivity.getActivity(),Session.getActiveSession(), params))
								        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
												
												@Override
												public void onComplete(Bundle values, FacebookException error) {
								                    if (error == null) {
								                        // When the story is posted, echo the success
								                        final String postId = values.getString("post_id");
								                        if (postId != null) {
								                        	displayToast("[FB:shareFacebook] Posted");
								                        	try {
								                        		AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, new JSONObject().put("share_result", "1").put("post_id", postId));
								                        	} catch (JSONException e) {
								                        		e.printStackTrace();
								                        	}
								                        } else {
								                            // User clicked the Cancel button
								                            displayToast("[FB:shareFacebook] Publish cancelled");
								                            sendErrorResponse(eventCategoryId, "share_result","0");
								                        }
								                    } else if (error instanceof FacebookOperationCanceledException) {
								                        // User clicked the "x" button
								                        displayToast("[FB:shareFacebook] Publish cancelled");
								                        sendErrorResponse(eventCategoryId, "share_result","0");
								                    } else {
								                        // Generic, ex: network error
								                        displayToast("[FB:shareFacebook] Error posting");
								                        sendErrorResponse(eventCategoryId, "share_result","0");
								                    }
								    				
								    				//コールバックを破棄
								                    pendingAction = null;
									
								                }

								        })
								        .build();
								        // The dialog runs asynchronously; pendingAction is cleared
								        // in its listener only after the result has been sent.
								        feedDialog.show();

		    	           } catch (Exception e) {
		    	        	   // Any exception while building or showing the dialog reports
		    	        	   // share_result "0" right away.
		    	        	   MainActivity.DebugLog("[FB:shareFacebook] Request failed");
				            	//コールバックを破棄
				            	pendingAction = null;
		    	        	   sendErrorResponse(eventCategoryId, "share_result","0");
		    	           }
						}else{
			            	//コールバックを破棄
			            	pendingAction = null;
			            	// The session is open without publish_actions, for example after the
			            	// user declined the publish request in withPublishSession.
			            	sendErrorResponse(eventCategoryId, "share_result","0");
						}
					}else{
		            	//コールバックを破棄
		            	pendingAction = null;
		            	sendErrorResponse(eventCategoryId, "share_result","0");
					}
				}
			}
		});
	}
	
  
	/****************************************************
	* シェア リクエストの形で行う
	*/
	public void shareFacebook(final Long eventCategoryId, final String title,final String content,final String filename,final String url) {
		//イベントカテゴリIDの保持
		shareEventCategoryId = eventCategoryId;
		
		// Posts straight to me/feed with a Graph POST, without showing a dialog. The result goes
		// out as share_result "1" with post_id, or "0" on failure; filename is accepted but not
		// used.
		withPublishSession(new FBSessionCallback() {
			@Override
			public void onSessionChange(Session session) {
				//セッションがオープンしたらシェアを行う
				if(session.getState() != SessionState.OPENING){
					//セッションが開いていた場合				
					if(session.isOpened()){
							//投稿処理の実行
						if(session.getPermissions().contains("publish_actions")){
							try {
			    	   			 
			    	           // コールバックを準備
			    	           Request.Callback callback = new Request.Callback() {
			    	               // pendingAction is cleared before the response is read, so any
			    	               // outcome, including exceptions, frees the slot.
			    	               public void onCompleted(Response response) {
			    	               	//コールバックを破棄
			    	               	pendingAction = null;
			    				        try {
			    	                   	displayLog("[FB] shareFacebook : response : "+ response.toString());

			    	                   	// A response without a graph object makes this chain
			    	                   	// throw; the outer catch reports "0".
			    	                   	JSONObject graphResponse = response
			    	                           .getGraphObject()
			    	                           .getInnerJSONObject();
			    	                       String postId = null;
			    	                       try {
			    	                           // A body without id sends "0" here; the code then
			    	                           // goes on to the error check below with postId still
			    	                           // null.
			    	                           postId = graphResponse.getString("id");
			    	                       } catch (JSONException e) {
			    	                      	 displayLog("[FB] shareFacebook : JSON error "+ e.getMessage());
			    	                      	 sendErrorResponse(eventCategoryId, "share_result","0");
			    	                       }
			    	                       FacebookRequestError error = response.getError();
			    					        // Graph errors are shown as a toast in debug builds
			    					        // and reported as "0".
			    					        if (error != null) {
			    				            	displayToast(error.getErrorMessage());
			    				            	displayLog("[FB] shareFacebook : request error "+ error.getErrorMessage());
			    				            	sendErrorResponse(eventCategoryId, "share_result","0");
			    	                       } else {
			    				            	// In debug builds the toast shows the new post id.
			    				            	displayToast(postId);
			    				            	
			    	                           //ネイティブへデータ送信
			    								   JSONObject prmsToSend = null;
			    							       try {
			    							            prmsToSend = new JSONObject();
			    							            prmsToSend.put("share_result", "1");
			    				                        prmsToSend.put("post_id", postId);
			    							        } catch (JSONException e) {
			    							            e.printStackTrace();
			    							        }
			    							      	
			    						            AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
			    	                       }
			    				        } catch (Exception e) {
			    				       	 displayLog("[FB] shareFacebook : exception : "+ e.getMessage());
			    				       	 sendErrorResponse(eventCategoryId, "share_result","0");
			    				        	e.printStackTrace();
			    				        }
			    	               }
			    	           };
			    	           
			    	           // link is added only for a non-empty url. A null url makes
			    	           // url.equals throw inside this try block, which reports
			    	           // share_result "0" with no request sent.
			    	           Bundle postParams = new Bundle();
			    	           postParams.putString("name", title);
			    	           postParams.putString("message", content);
			    	           
			    	           //URLが入っている場合
			    		       if(!url.equals("")){
			    		    	   postParams.putString("link", url);
			    		       }

			    	           displayLog("[FB] shareFacebook : params : "+ postParams.toString());
			
			    	           // RequestAsyncTask runs the request on a background thread and
			    	           // calls the callback when it completes.
			    	           Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
			    	           RequestAsyncTask task = new RequestAsyncTask(request);
			    	           task.execute();
			    	        } catch (Exception e) {
			    	      	   // Covers exceptions raised while building or starting the request;
			    	      	   // errors in the response are handled in the callback.
			    	      	   MainActivity.DebugLog("[FB:shareFacebook] Request failed");
			    	      	 	//コールバックを破棄
			    				pendingAction = null;
			    	      	   sendErrorResponse(eventCategoryId, "share_result","0");
			    	        }
						}else{
			            	//コールバックを破棄
			            	pendingAction = null;
			            	// Without publish_actions nothing is posted and share_result "0" is
			            	// sent.
			            	sendErrorResponse(eventCategoryId, "share_result","0");
						}
					}else{
		            	//コールバックを破棄
		            	pendingAction = null;
		            	sendErrorResponse(eventCategoryId, "share_result","0");
					}
				}
			}
		});
	}
	
	
	/******************************************************
	 * 		共通メソッド
	 ******************************************************/
	  
	  /****************************************************
	   * セッションの有効化に使います。
	   * - セッションが開いていてuser_friends権限があればそのまま実行する。
	   * - 権限が無い場合は権限を要求する。要求済みの場合はそのままコールバックを呼ぶ。
	   * - セッションが開いていない場合は新しいセッションを読み取り権限で開く。
	   */
	  public void withSession(FBSessionCallback onOpenCallback) {
		
		// Resolution order: the active session, then one restored from the cache, then a new
		// unopened session; each choice is made active. An open session with user_friends runs the
		// callback at once, an open one without it asks for the permission, and an unopened one is
		// replaced by a fresh session opened for reading.
		Session session = Session.getActiveSession();
		
		//セッションがnilの場合、キャッシュから取得を試みる
		if ( session == null ) {
			displayLog("[FB] withSession : Session not found. openActiveSessionFromCache");
			// openActiveSessionFromCache yields null when nothing usable is cached, which passes
			// control to the next check.
			session = Session.openActiveSessionFromCache(MainActivity.getActivity());
			Session.setActiveSession(session);
		}
		
		//キャッシュからも取得出来ない場合作成する
		if (session == null ) {
			displayLog("[FB] withSession : Session not found. Create new");
			// A fresh Session starts unopened, so this path always ends in the open-for-read
			// branch below.
			session = new Session( MainActivity.getActivity() ); 
			Session.setActiveSession(session);
		} 
		
		//セッションが開いている場合
		if(session.isOpened()){
			// Having the session open is not enough: every read action here depends on
			// user_friends.
			displayLog("[FB] withSession : Session Found!");
			//セッション権限が足りない場合
			if(!session.getPermissions().contains("user_friends")){
				displayLog("[FB] withSession : Permission not found");
				//権限要求をすでに行っている場合は中止にします
				if(permissionRequesting){
					// A second call while a permission request is still marked in flight runs the
					// callback straight away, which then sees the permission missing and reports
					// failure. The state is reset so the next call asks again.
					displayLog("[FB] withSession : Permission not granted");
					//callbackコールバック呼び出し
					onOpenCallback.onSessionChange(session);
					//後処理
					pendingAction = null;
					permissionRequesting = false;
				}else{
					//権限を要求する
					displayLog("[FB] withSession : Permission request");
					
					//コールバックを保持
					pendingAction = onOpenCallback;
					
					// The callback is stored before the request so the resulting state change
					// replays it; any callback stored earlier is replaced.
					Session.NewPermissionsRequest newFriendsPermissionsRequest = new Session.NewPermissionsRequest(MainActivity.getActivity(), "user_friends");
					session.requestNewReadPermissions(newFriendsPermissionsRequest);
					// Marks the request as outstanding; the callback or the branch above sets it
					// back to false.
					permissionRequesting = true;
				}
		    } else {
		    	//権限が足りている場合、そのままactionを実行する
		    	permissionRequesting = false;
		    	// Clearing the flag here keeps a stale value from an older request from skipping a
		    	// later one.
		    	onOpenCallback.onSessionChange(session);
		    }
		//セッションが開いていない場合
		} else {
			// Any unopened session found or created above is discarded; a new session is made
			// active and opened.
			Session newSession = new Session( MainActivity.getActivity() );
			Session.setActiveSession(newSession);
			
			//読み取り権限で、セッションを開く
			displayLog("[FB] withSession : make new sesion -> open for read");
			//callbackを保持
			pendingAction = onOpenCallback;
			// Set before opening, so FacebookSessionChanged drops the first CLOSED_LOGIN_FAILED
			// that arrives during this open.
			isOpening = true;
			// Asks for public_profile and user_friends at once so most read actions need no second
			// permission request.
			newSession.openForRead(new Session.OpenRequest( MainActivity.getActivity() ).setPermissions(Arrays.asList("public_profile", "user_friends")));
			displayLog("[FB] withSession -> session.openForRead");
		}
	  }
	 

	  
	  
	  /****************************************************
	   * 投稿権限付きセッションの有効化に使います。
	   * - セッションが開いていてpublish_actions権限があればそのまま実行する。
	   * - 権限が無い場合は投稿権限を要求する。
	   * - セッションが開いていない場合は新しいセッションを投稿権限付きで開く。
	   */
	  private static Long shareEventCategoryId;
	  /**
	   * Like withSession, but the needed permission is publish_actions. A session restored from
	   * the cache or newly created here is not made active unless the code reaches the
	   * open-for-publish branch.
	   */
	  public void withPublishSession(FBSessionCallback onOpenCallback) {
		
		Session session = Session.getActiveSession();
		
		//セッションがnilの場合、キャッシュから取得を試みる
		if ( session == null ) {
			displayLog("[FB] withPublishSession : Session not found. openActiveSessionFromCache");
			// A restored session is only used to check openness and permissions; it is not made
			// active at this point.
			session = Session.openActiveSessionFromCache(MainActivity.getActivity());
		}
		
		//キャッシュからも取得出来ない場合作成する
		if (session == null ) {
			displayLog("[FB] withPublishSession : Session not found. Create new");
			session = new Session( MainActivity.getActivity() ); 
		} 
		
		//セッションが開いている場合
		if(session.isOpened()){
			//セッション権限があるかをきにします。
			if(session.getPermissions().contains("publish_actions")){
				//投稿権限があるので普通にやる
				displayLog("[FB] withPublishSession : Session Found! -> run it");
				// publish_actions is present, so the callback runs synchronously within this call.
				onOpenCallback.onSessionChange(session);
		    } else {
		    	//投稿権限が無い場合
				displayLog("[FB] withPublishSession : Session Found! -> no publish_actions permission");
				//権限を要求する
				//コールバックを保持
				pendingAction = onOpenCallback;
				// Unlike withSession, this path sets no request flag and not isOpening; the state
				// change that follows replays the stored callback.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(MainActivity.getActivity(), "publish_actions"));
		    }
		//セッションが開いていない場合
		} else {
			//セッションを作り直して投稿権限付きで開く
			displayLog("[FB] withPublishSession : make new sesion -> open for publish");
			// Opening for publish on a new active session requests read and publish permissions
			// together.
			Session newSession = new Session( MainActivity.getActivity() );
			Session.setActiveSession(newSession);
			
			//コールバックを保持
			pendingAction = onOpenCallback;
			
			//投稿権限付きでセッションを開く
			isOpening = true;
			// The listed permissions include user_friends, so a successful open also serves the
			// user_friends check in initialLogin.
			newSession.openForPublish(new Session.OpenRequest( MainActivity.getActivity() ).setPermissions(Arrays.asList("public_profile", "user_friends","publish_actions")));
		}
	  }
	 
	  

	  
	  /**
	   * Sends a single key with a string value, usually "0" for failure; the key tells the native
	   * side which action failed.
	   */
	  private final void sendErrorResponse(Long eventCategoryId,String key,String value){
		//ネイティブへデータ送信
		JSONObject prmsToSend = null;
		try {
			prmsToSend = new JSONObject();
			prmsToSend.put(key, value);
			displayLog("[FB] sendErrorResponse : "+prmsToSend.toString());
	    	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);	        
	  }
	  
	  /**
	   * Toasts appear only when MainActivity reports a debuggable build; release builds show the
	   * user nothing from this helper.
	   */
	  private final void displayToast(String str){
		  if(MainActivity.isDebuggable()){
			  Toast.makeText(MainActivity.getActivity().getApplicationContext(), str, Toast.LENGTH_SHORT).show();
		  }
	  }
	  
	  /**
	   * Public so that code outside this class can log through the same path.
	   */
	  public void displayLog(String str){
		  MainActivity.DebugLog(str);
	  }
	  
		/****************************************************
		* GraphUserの情報をJSONObjectに変換して返す
		*/
		private final JSONObject getGraphUserJSON(GraphUser user){
			
			// Converts a user into a JSON object with id, username, last_name, first_name and
			// name, after logging the user's full string form.
			MainActivity.DebugLog("[FB] graph user : "+user.toString());
			
			JSONObject json = null;
	        try {
	             json = new JSONObject();
	             // JSONObject.put with a null value removes the key, so a missing field is left
	             // out rather than stored as null.
	             json.put("id", user.getId());
	             json.put("username", user.getUsername());
	             json.put("last_name", user.getLastName());
	             json.put("first_name", user.getFirstName());
	             json.put("name", user.getName());
	         } catch (JSONException e) {
	             e.printStackTrace();
	         }
	        
	        return json;
		}
		

}
