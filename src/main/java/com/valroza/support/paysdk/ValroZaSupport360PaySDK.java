/*
 * Bridges numeric game requests to the payment SDK's Matrix screens. handlePlatformRequest maps
 * each request code to a method that builds a ContainerActivity Intent carrying a function_code
 * and launches it, and the matching IDispatcherCallback sends the outcome back through
 * handlePlatformResponse. create must run first, since initPlatformSDK calls Matrix.init and keeps
 * the game name that the pay Intent sends. The login callback stores the access token and sets
 * isAccessTokenValid, which recharge checks before opening the pay screen. Delayed logout and exit
 * notices run as one-shot Timer tasks.
 */
package com.valroza.support.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valroza.thirdparty.join.ThirdpartyHandler;
import com.valroza.thirdparty.join.ThirdpartyHelper;
import com.valroza.thirdparty.join.ThirdpartyResponse;
import com.valroza.thirdparty.join.ThirdpartySupporter;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValroZaSupport360PaySDK extends ThirdpartySupporter {

	/**
	 * Taken from field 0 of the recharge string by getPayIntent and echoed back by mPayCallback;
	 * null until a pay Intent has been built.
	 */
	String orderNo = null;
	/**
	 * Written on the UI thread in platformRecharge just before getPayIntent splits it, so both
	 * always see the same string.
	 */
	String platformRechargeInfo = null;
	String gameName = null;
	public String[] initData;
	public boolean isInitSDK = false;
	/**
	 * Stops repeated login requests from opening a second login screen. Only mLoginCallback clears
	 * it, so later login requests are ignored until that callback fires.
	 */
	boolean isLoginScreenOpen = false;
	private boolean mShouldGameKillProcessExit = false;
	/**
	 * Becomes true only when a parsed token passes isValid, and becomes false after an account
	 * switch; XMCheckLoginTaskLogin reads it to decide whether to open login.
	 */
	public boolean isLoginPlatformAccount = false;
	int currentMessageCode = -1;
	/**
	 * Request 349, and the code its query results go back under.
	 */
	final int ANTI_ADDICTION_QUERY = 349;
	protected static final String RESPONSE_TYPE_CODE = "code";
	String accessToken= null;

	@Override
	public void handlePlatformRequest(int platform, int request, String data) {
		// Codes 20 and 30 both open the account switch screen, 220 is consumed with no action, and
		// any code not listed is passed to the base class.
		switch (request) {
		case 10:
			platformAccountLogin();
			break;
		case 20:
			platformAccountLogout();
			break;
		case 40:
			platformRecharge(data);
			break;
		case 60:
			platformRegister(data);
			break;
		case 326:
			platformApplicationExit();
			break;
		case 14:
			platformAccountAgainLogin();
			break;
		case 220:
			break;
		case 170:
			platformAccountManager();
			break;
		case 30:
			platformAccountLogout();
			break;
		case ANTI_ADDICTION_QUERY:
			platformAntiAddictionQuery(data);
			break;
		default:
			super.handlePlatformRequest(platform, request, data);
		}
	}

	/**
	 * 账号管理
	 */
	private void platformAccountManager() {
		Matrix.invokeActivity(getContext(), getSettingIntent(false), null);
	}

	/*************
	 * 账号登陆
	 ***********************************************************/
	private void platformAccountLogin() {

		if (!isLoginScreenOpen) {
			isLoginScreenOpen = true;

			Intent intent = getLoginIntent(false);
			Matrix.invokeActivity(getContext(), intent, mLoginCallback);
		}
	}

	/**
	 * 支付
	 */
	protected Intent getPayIntent(boolean isLandScape, boolean isFixed) {
		// Expected pipe layout: 0 order guid, 1 whole-yuan amount, 2 product name, 4 product id, 5
		// game user name, 6 game user id, 7 platform user id, 9 notify URL. Fewer than ten fields
		// throws ArrayIndexOutOfBoundsException, and a non-integer amount throws
		// NumberFormatException.
		String[] arrData = platformRechargeInfo.split("\\|");
		String guid = arrData[0];
		orderNo = guid;
		int amountInt = Integer.valueOf(arrData[1]);

		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", arrData[7]);// 奇虎用户的id
		// The SDK takes the amount in fen, so whole yuan is multiplied by 100, e.g. "6" becomes
		// "600".
		bundle.putString("amount", "" + amountInt * 100);// 本次支付金额，以分为单位 现在是元 得乘以100
		bundle.putString("rate", "10");// 充值比例
		bundle.putString("product_name", arrData[2]);// 商品名
		bundle.putString("product_id", arrData[4]);// 商品ID
		bundle.putString("notify_uri", arrData[9]);// 通知URL
		bundle.putString("app_name", gameName);// 游戏名称
		bundle.putString("app_user_name", arrData[5]);// 游戏用户名
		bundle.putString("app_user_id", arrData[6]);// 游戏用户id
		bundle.putString("app_order_id", guid); // 用户所购买的商品对应的订单号
												// ==guid
		bundle.putString("app_ext_1", guid);// 游戏透传信息
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Work is posted to the UI thread because it shows Toasts and starts an activity; the context
	 * must be an Activity or the cast fails. If isAccessTokenValid is false, nothing is launched
	 * and no response reaches the game.
	 */
	private void platformRecharge(final String rechargeInfo) {


		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				platformRechargeInfo = rechargeInfo;
				String[] arrData = platformRechargeInfo.split("\\|");
				Log.e("支付参数是====", TextUtils.isEmpty(rechargeInfo) ? "empty" : "******");
				Toast.makeText(getContext(),
						"应用内的用户id=" + arrData[6], Toast.LENGTH_SHORT).show();
				Toast.makeText(getContext(),
						"奇虎userid=" + arrData[7], Toast.LENGTH_SHORT).show();
				// isAccessTokenValid is static, so a 4010201 pay reply turns off recharge for
				// every instance until a valid login or a -2 reply sets it again.
				if (isAccessTokenValid) {
					Intent intent = getPayIntent(false, true);
					intent.putExtra("function_code",
							1025);
					intent.putExtra("ui_background_pictrue", "");
					Matrix.invokeActivity(getContext(), intent, mPayCallback);

				}
			}
		});

	}
	
	/**
	 * 账号切换
	 */
	private Intent getSwitchAccountIntent(boolean isLandScape) {
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtra("screen_orientation",
				isLandScape);
		intent.putExtra("function_code",
				258);
		return intent;
	}

	/***************
	 * 账号登出
	 * *****************************************************/
	private void platformAccountLogout() {
		Intent intent = getSwitchAccountIntent(false);
		Matrix.invokeActivity(getContext(), intent, mAccountSwitchCallback);

	}

	/**
	 * 退出游戏
	 */
	private void platformApplicationExit() {

		Intent intent = getQuitIntent(false);
		Matrix.invokeActivity(getContext(), intent, mQuitCallback);
	}

	private void platformAntiAddictionQuery(final String data) {
		
		
		
			// Expects "userId|accessToken"; data without a pipe throws before the SDK is called.
			final String[] arrData = data.split("\\|");
			Intent intent = getAntiAddictionIntent(arrData[0],arrData[1]);
			// Uses Matrix.execute rather than invokeActivity, and the query result arrives as a
			// JSON string in onFinished.
			Matrix.execute(getContext(), intent, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					// An empty result, a non-zero error_code or a status other than 0, 1 or 2
					// sends nothing to the game.
					boolean empty = TextUtils.isEmpty(data);
					try {
						if(!empty){
							JSONObject resultJson = new JSONObject(data);
							int errorCode = resultJson.getInt("error_code");
							if (0 == errorCode) {
								JSONObject content = resultJson.getJSONObject("content");
								JSONArray ret = content.getJSONArray("ret");
								int status = ret.getJSONObject(0).getInt("status");
								// The reply text ends with "|" and the status, e.g. "…|1". Status
								// 0 also opens real-name registration for the same user id.
								if (0 == status) {
									Toast.makeText(getContext(),"查询结果:无此用户数据", Toast.LENGTH_LONG).show();
									handlePlatformResponse(ANTI_ADDICTION_QUERY,"查询结果:无此用户数据|"+status, 0);
									//没实名注册 直接跳进去实名注册有关内容
									platformRegister(arrData[0]);
								} else if (1 == status) {
									Toast.makeText(getContext(),"查询结果:未成年", Toast.LENGTH_LONG).show();
									handlePlatformResponse(ANTI_ADDICTION_QUERY,"查询结果:未成年|"+status, 0);
								} else if (2 == status) {
									Toast.makeText(getContext(),"查询结果:已成年", Toast.LENGTH_LONG).show();
									handlePlatformResponse(ANTI_ADDICTION_QUERY,"查询结果:已成年|"+status, 0);
								} 
							}
							
						}
						
					} catch (JSONException e) {
						Toast.makeText(getContext(),"查询出现异常", Toast.LENGTH_LONG).show();
						handlePlatformResponse(ANTI_ADDICTION_QUERY,"查询出现异常", 0);
						e.printStackTrace();
					}
				}
			});
		

	}

	/**
	 * 实名制注册处理
	 */
	private void platformRegister(String data) {
		Intent intent = getRealNameRegisterIntent(false, true, data);
		Matrix.invokeActivity(getContext(), intent, mRealNameRegisterCallback);
	}

	@Override
	public void create(Context context, ThirdpartyResponse thirdpartyResponse,
			ThirdpartyHandler thirdpartyHandler, ThirdpartyHelper thirdpartyHelper,
			String[] data) {
		super.create(context, thirdpartyResponse, thirdpartyHandler, thirdpartyHelper,
				data);
		// data[0] must exist because initPlatformSDK reads the game name from it.
		initPlatformSDK(context,data);
		this.initData = data;
	}

	/**
	 * 账号再次登录：延时打开切换账号界面
	 */
	private void platformAccountAgainLogin() {

		// The task first runs after 900 ms and cancels its own Timer. The 2000000 ms period
		// therefore never repeats, so this only opens the account switch screen once after a
		// delay.
		Timer timer = new Timer();

		timer.schedule(new XMCheckLoginTaskLogou(timer), 900,
				2000000L);
	}

	public void initPlatformSDK(Context context, String[] data) {

		// The cast requires the context to be an Activity; Matrix.init receives it.
		Activity activity = (Activity) context;
		// 初始化sdk
		Matrix.init(activity);
		gameName = data[0];

		isInitSDK = true;
	}

	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void destroy() {
		super.destroy();

		// Matrix is released after the base class has done its own cleanup.
		Matrix.destroy(getContext());
	}

	/**
	 * 获得登陆的Intent
	 */
	private Intent getLoginIntent(boolean isLandScape) {
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtra("screen_orientation",
				isLandScape);
		intent.putExtra("function_code",
				257);
		return intent;
	}

	/**
	 * 获得用户中心的Intent
	 */
	private Intent getSettingIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putInt("function_code",
				2053);
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * 获得退出应用的Intent
	 */
	private Intent getQuitIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putInt("function_code",
				2050);
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * 防沉迷查询
	 */
	private Intent getAntiAddictionIntent(String  qihooUserId, String accessToken) {
		System.out.println("防沉迷查询");
		Bundle bundle = new Bundle();
		bundle.putString("access_token",  accessToken);
		bundle.putString("qihoo_user_id", 
				qihooUserId);
		bundle.putInt("function_code",
				2052);
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * 获得实名制注册的Intent
	 */
	private Intent getRealNameRegisterIntent(boolean isLandScape,
			boolean isBgTransparent, String data) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putString("qihoo_user_id", data);
		bundle.putInt("function_code",
				260);
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * One-shot task: it opens login only when no account is logged in, then cancels the Timer it
	 * was given so it never runs twice.
	 */
	public class XMCheckLoginTaskLogin extends TimerTask {

		Timer timer;

		public XMCheckLoginTaskLogin(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			if (!isLoginPlatformAccount) {
				platformAccountLogin();
			}
			timer.cancel();
		}
	}

	public class XMCheckLoginTask extends TimerTask {

		Timer timer;

		public XMCheckLoginTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			// Sends message 3 to the game's handler; the quit callback schedules this 1000 ms
			// after any exit choice other than 0.
			getThirdpartyHandler().sendMessage(3);
			timer.cancel();
		}
	}

	public class XMCheckLoginTaskLogou extends TimerTask {

		Timer timer;

		public XMCheckLoginTaskLogou(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			platformAccountLogout();
			timer.cancel();
		}
	}

	/**
	 * 退出时的回调
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String s) {
			try {
				JSONObject jsonRes = new JSONObject(s);
				// A missing "which" yields -1 and takes the default branch like any non-zero
				// value; only 0 leaves the game running without notice. Invalid JSON is only
				// logged.
				int which = jsonRes.optInt("which", -1);
				switch (which) {
				case 0:

					break;

				default:
					// 延时通知游戏处理退出
					mShouldGameKillProcessExit = true;
					Timer timer = new Timer();
					timer.schedule(new XMCheckLoginTask(timer), 1000,
							2000000L);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 登录时的回调
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			parseAuthorizationCode(data);
			// Cleared after parsing whatever the outcome, so a cancelled or failed login still
			// lets a new login request open the screen.
			isLoginScreenOpen = false;
		}
	};

	/**
	 * 支付时的回调
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			if (!TextUtils.isEmpty(data)) {

				JSONObject jsonRes;
				try {
					jsonRes = new JSONObject(data);
					// optInt returns 0 when error_code is missing, so such a reply counts as
					// success. Success reports just orderNo; -1 and 1 report "errorMsg|orderNo";
					// -2 and 4010201 only change isAccessTokenValid and report nothing.
					int errorCode = jsonRes.optInt("error_code");
					String errorMsg = jsonRes.optString("error_msg");
					Toast.makeText(getContext(), "data的数据是" + data, Toast.LENGTH_SHORT)
							.show();
					switch (errorCode) {
					case 0:
						Toast.makeText(getContext(), "支付的状态码" + errorCode
								+ "支付的状态描述" + errorMsg, Toast.LENGTH_SHORT).show();

						handlePlatformResponse(40,orderNo, 0);
						break;
					case -1:
						Toast.makeText(getContext(), "支付的状态码" + errorCode
								+ "支付的状态描述" + errorMsg, Toast.LENGTH_SHORT).show();
						handlePlatformResponse(40, errorMsg
								+ "|" + orderNo, 0);
						break;
					case 1:
						Toast.makeText(getContext(), "支付的状态码" + errorCode
								+ "支付的状态描述" + errorMsg, Toast.LENGTH_SHORT).show();
						handlePlatformResponse(40, errorMsg
								+ "|" + orderNo, 0);
						break;
					case -2:
						isAccessTokenValid = true;
						break;
					case 4010201:
						isAccessTokenValid = false;
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			// Response 21 with empty text goes out before the switch result is parsed, and a
			// successful switch then also sends response 11 through parseAuthorizationCode.
			handlePlatformResponse(21, "", 0);
			isLoginPlatformAccount = false;
			parseAuthorizationCode(data);
		}
	};
	private Handler mHandler = new Handler();

	/**
	 * * 实名制注册的回调
	 */
	private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {

		}
	};

	/**
	 * 解析AuthorizationCode
	 */
	private void parseAuthorizationCode(String data) {
		if (!TextUtils.isEmpty(data)) {
			JSONObject jsonRes;
			try {
				jsonRes = new JSONObject(data);
				// A missing errno reads as 0 and takes the success path. The access token is
				// stored whenever TokenInfo parses, even if isValid fails, but the login flags are
				// set only for a valid token.
				int errorCode = jsonRes.optInt("errno");
				String dataString = jsonRes.optString("data");
				switch (errorCode) {
				case 0: // success
					TokenInfo tokenInfo = TokenInfo.parseJson(dataString);
					accessToken = tokenInfo != null ? tokenInfo.getAccessToken() : null;
					if (tokenInfo != null && tokenInfo.isValid()) {
						isAccessTokenValid = true;
						isLoginPlatformAccount = true;
						onGotTokenInfo(tokenInfo);
					}

					Toast.makeText(getContext(),
							"登陆的accessToken是" + (TextUtils.isEmpty(accessToken) ? "empty" : "******"), 1000)
							.show();
					Log.e("登陆的accessToken是==", TextUtils.isEmpty(accessToken) ? "empty" : "******");
					// The token goes to the game with the suffix "!1.0.4" appended. Token data that
					// can't be parsed sends none, as a cancel does.
					if (tokenInfo != null) {
						// Sent whenever a TokenInfo was parsed, whether or not it passed isValid.
						handlePlatformResponse(11, tokenInfo
								.getAccessToken() + "!1.0.4", 0);
					}
					break;
				case -1: // cancel
					break;
				default:
					String errorMsg = dataString;
					if (TextUtils.isEmpty(errorMsg)) {
					}

					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 返回登陆时Token Info
	 */
	public void onGotTokenInfo(TokenInfo tokenInfo) {

	}

	/**
	 * Static, so it is shared by all instances. It starts true, which lets recharge open the pay
	 * screen before any login has set it.
	 */
	protected static boolean isAccessTokenValid = true;
}
