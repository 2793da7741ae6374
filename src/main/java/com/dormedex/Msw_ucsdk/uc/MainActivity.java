/*
 * Connects a Unity game to the game SDK and to a game server over HTTP. onCreate reads pull-up
 * data from the launching intent, registers eventReceiver, then InitSdk starts SDK setup on the UI
 * thread. SDKLogin, Pay, ReportUserGameInfoData and ExitGame call the SDK only after the
 * init-success event has set InitSuccess, and results reach Unity through UnitySendMessage to the
 * "Main Camera" object. Login success posts the session id to the server via doGet, which passes
 * the server's reply to SDKLoginCallBack. Payment takes two steps: GetSignNo stores the order
 * fields and fetches a sign through doGetSign, which calls Pay with those stored fields once the
 * sign is non-empty.
 */
package com.dormedex.Msw_ucsdk.uc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Filled in onCreate from the intent's data URI, or else its "data" extra, and passed to the
     * SDK as pullup_info; it is null when the intent carries neither.
     */
    String pullupInfo = "";

    /**
     * 游戏服务器地址，可由系统属性 gameServer 指定
     */
    String gameServer = System.getProperty("gameServer", "http://203.0.113.10:9997");
    
    /**
     * Set to this in onCreate before InitSdk runs; every runOnUiThread call in this class casts it
     * back to MainActivity.
     */
    Context context;

    /**
     * 初始化 SDK
     */
    private void InitSdk(Context context) {
        ((MainActivity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The game id, pay history, user change and landscape orientation are wrapped into
                // SDKParams under "gameParams", next to pullup_info and debugMode.
                GameParamInfo gpi = new GameParamInfo();
                gpi.setGameId(728673);
                gpi.setEnablePayHistory(true);
                gpi.setEnableUserChange(true);
                gpi.setOrientation(UCOrientation.LANDSCAPE);
                SDKParams sdkParams = new SDKParams();
                sdkParams.put("gameParams", gpi);
                sdkParams.put("pullup_info", pullupInfo);
                sdkParams.put("debugMode", false);
                try {
                    // Success or failure is not returned here; it arrives later as event 1 or
                    // event 2 on eventReceiver.
                    UCGameSdk.defaultSdk().initSdk(MainActivity.this, sdkParams);
                } catch (AliLackActivityException e) {
                    // Only printed, so InitSuccess stays false and every later SDK call in this
                    // class is skipped.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mRepeatCreate is set only when onCreate finishes a duplicate instance; this and the
        // matching checks in the other lifecycle methods return right after the super call.
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest launch data.
        setIntent(intent);
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mRepeatCreate)
            return;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRepeatCreate)
            return;
    }

    @Override
    protected void onDestroy() {
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
        super.onDestroy();
        if (mRepeatCreate) {
            return;
        }

    }

    /**
     * SDK 事件监听
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        /**
         * 初始化成功
         */
        @Subscribe(event = 1)
        private void onInitSucc() {
        	// The only place the flag becomes true; SDKLogin, Pay, ReportUserGameInfoData and
        	// ExitGame check it first.
        	InitSuccess = true;
        }

        /**
         * 初始化失败，重新初始化
         */
        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
        	// Each failure event triggers another InitSdk with the same parameters.
        	InitSdk(context);
        }

        /**
         * 登录成功
         */
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
        	// Kept in a field so the background thread below reads it.
        	sids = sid;
            // HTTP runs off the main thread, because Android throws NetworkOnMainThreadException
            // for network use on the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                	Map<Object, Object> params = new HashMap<Object, Object>();
                	params.put("sid", sids);
                	params.put("channel", "1");
                	// Mode 2 makes a POST, and the sid and channel travel as request headers;
                	// doGet forwards the server's answer to Unity.
                	doGet(gameServer + "/GameInformationServer/LoginVerification",2,params);
                }
            }).start();

        }

        /**
         * 登录失败
         */
        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
        	// Sends "0", the same value doGet uses when the server check fails.
        	UnityPlayer.UnitySendMessage("Main Camera", "SDKLoginCallBack", "0");
        }

        /**
         * 创建订单成功
         */
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            if (orderInfo != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
                sb.append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()));
                sb.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
                sb.append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
                // Unity receives "1" only when the SDK supplies a non-null order.
                UnityPlayer.UnitySendMessage("Main Camera", "PayCallBack", "1");
            }
        }

        /**
         * 支付取消
         */
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            if (orderInfo != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
                sb.append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()));
                sb.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
                sb.append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
            }
        }

        /**
         * 退出游戏成功
         *
         * 通知 Unity 退出游戏
         */
        @Subscribe(event = 15)
        private void onExitSucc() {
        	// System.exit(0) follows at once, so the process ends after this call.
        	UnityPlayer.UnitySendMessage("Main Camera", "ExitMyGame", "");
        	System.exit(0);
        }

        /**
         * 退出游戏取消
         */
        @Subscribe(event = 16)
        private void onExitCanceled() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// 如果由推送拉起游戏，可以从该Intent里面获取pullupinfo，并在initSdk接口获取登录界面的参数中传入pullup_info参数
    	context = this;
    	Intent intent = getIntent();
        // The data URI is tried first; the "data" extra is used only when that string is null or
        // empty.
        pullupInfo = intent.getDataString();
        if (TextUtils.isEmpty(pullupInfo)) {
            pullupInfo = intent.getStringExtra("data");
        }
        // 被带到前台的重复实例直接结束
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Marks this instance as a duplicate, so the lifecycle overrides return early and the
            // SDK is neither registered nor initialized again.
            mRepeatCreate = true;
            finish();
            return;
        }
        // 第一步：添加 sdk事件监听
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        // 第二步：初始化sdk
        // 注：确保在initSdk执行前调用UCGameSdk.defaultSdk().registerSDKEventReceiver()方法，并且在游戏中只调用一次。
        // 注：确保 initSdk 只执行一次
        InitSdk(context);
	}
	
    boolean mRepeatCreate = false;
    /**
     * 初始化结果
     */
    Boolean InitSuccess = false;
    /**
     * 玩家登录信息
     */
    String loginResult = "";
    String sids = "";
	/**
	 * Called from Unity; the login outcome arrives later as event 4 or event 5, and before init
	 * succeeds it only logs.
	 */
	public void SDKLogin() {
		if(InitSuccess)
		{
			((MainActivity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Passes no extra login parameters.
						UCGameSdk.defaultSdk().login(MainActivity.this, null);
					} catch (AliNotInitException e) {
						
					} catch (AliLackActivityException e) {
						
					}
				}
			});

		}
		else
		{
			Log.d("unity", "初始化失败");
		}
	}
	
	
	/**
	 * Opens a connection to httpURL: mode 1 sets GET, mode 2 sets POST with input and output
	 * enabled, and any other mode leaves the default method. Each map entry becomes a request
	 * header built from its key and value toString. The result always goes to Unity's
	 * SDKLoginCallBack: the trimmed body when the status is 200, otherwise "0".
	 */
	public void doGet(String httpURL,Integer mode,Map<Object, Object> params)   { 
        HttpURLConnection httpConnection = null;  
        try {  
            URL url = new URL(httpURL);
            httpConnection=(HttpURLConnection) url.openConnection();       
            if(mode==1){
            	httpConnection.setRequestMethod("GET");
            }else if(mode==2){
            	httpConnection.setRequestMethod("POST");
            	httpConnection.setDoOutput(true);
            	httpConnection.setDoInput(true);
            	httpConnection.setUseCaches(false);
            }
            // 参数以请求头的形式传递
            Iterator<Entry<Object, Object>> it = params.entrySet().iterator();   
            while(it.hasNext()) { 
            	Entry<Object, Object> entry = it.next(); 
            	String key = entry.getKey().toString();
            	String value = entry.getValue().toString();
            	
            	httpConnection.setRequestProperty(key,value);
            }
            httpConnection.connect(); 
            // On status 200 the finally block still disconnects after the return below; a 404 or
            // 500, for example, falls through to send "0".
            if (httpConnection.getResponseCode()==200) {  
                InputStream inputStream = httpConnection.getInputStream();
                
                loginResult = is2String(inputStream);
                
                UnityPlayer.UnitySendMessage("Main Camera", "SDKLoginCallBack", loginResult.trim());
                return;
            }   
        	
        }catch (MalformedURLException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {
            if (httpConnection != null) httpConnection.disconnect();
        }
        // Reached after a non-200 status or a caught URL or IO exception.
        UnityPlayer.UnitySendMessage("Main Camera", "SDKLoginCallBack", "0");
        
    }
	
	
	/**
	 * These fields carry one payment from GetSignNo through doGetSign to Pay; amount is "0.00"
	 * until GetSignNo first sets it.
	 */
	SDKParams sdkParams;
	String clientOrder = "";
	String amount = "0.00";
	String accountId = "";
	String signResult = "";
	/**
	 * Stores the order number, amount and account for Pay, then sends only the order number, as a
	 * request header, to the sign endpoint on a background thread.
	 */
	public void GetSignNo(String orderno,String _amount,String _accountID)
	{
		clientOrder = orderno;
		amount = _amount;
		accountId = _accountID;
		new Thread(new Runnable() {

            @Override
            public void run() {
            	Map<Object, Object> params = new HashMap<Object, Object>();
            	params.put("orderno", clientOrder);
            	doGetSign(gameServer + "/GameInformationServer/UCPaySign",2,params);
                
            }
        }).start();
		
	}
	
	/**
	 * Runs on the sign-fetching thread, because doGetSign calls it, so the SDK call is posted to
	 * the UI thread. Before init succeeds nothing happens and Unity hears nothing.
	 */
	public void Pay()
	{
		sdkParams = new SDKParams();
		sdkParams.put("accountId", accountId);
		sdkParams.put("amount", amount);
		sdkParams.put("cpOrderId", clientOrder);
		sdkParams.put("notifyUrl", gameServer + "/GameInformationServer/UCPayCallBack");//传入CP服务端的回调地址
		// The sign itself is the trimmed body of the server's UCPaySign reply, stored in
		// signResult by doGetSign.
		sdkParams.put("signType", "MD5");
		sdkParams.put("sign", signResult.trim());
		
		if(InitSuccess)
		{
			((MainActivity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						Log.d("unity", "支付参数========" + sdkParams.toString());
						UCGameSdk.defaultSdk().pay(MainActivity.this, sdkParams);
					} catch (IllegalArgumentException e) {
						
					} catch (AliNotInitException e) {
						
					} catch (AliLackActivityException e) {
						
					}
				}
			});

		}
	}
	
	/**
	 * Builds the request the same way as doGet, but a 200 reply is stored in signResult instead of
	 * being sent to Unity.
	 */
	public void doGetSign(String httpURL,Integer mode,Map<Object, Object> params)   { 
        HttpURLConnection httpConnection = null;  
        try {  
            URL url = new URL(httpURL);
            httpConnection=(HttpURLConnection) url.openConnection();       
            if(mode==1){
            	httpConnection.setRequestMethod("GET");
            }else if(mode==2){
            	httpConnection.setRequestMethod("POST");
            	httpConnection.setDoOutput(true);
            	httpConnection.setDoInput(true);
            	httpConnection.setUseCaches(false);
            }
            Iterator<Entry<Object, Object>> it = params.entrySet().iterator();   
            while(it.hasNext()) { 
            	Entry<Object, Object> entry = it.next(); 
            	String key = entry.getKey().toString();
            	String value = entry.getValue().toString();
            	
            	httpConnection.setRequestProperty(key,value);
            }
            httpConnection.connect(); 
            if (httpConnection.getResponseCode()==200) {  
                InputStream inputStream = httpConnection.getInputStream();
                signResult = is2String(inputStream);
                // An empty body stops the flow here; a non-200 status or an exception also never
                // reaches Pay, and Unity is not told.
                if(!signResult.equals("")){
                	Pay();
                }
            }   
        	
        }catch (MalformedURLException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {
            if (httpConnection != null) httpConnection.disconnect();
        }
        
    }
	
	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then decodes the bytes with the
	 * platform default charset.
	 */
	public static String is2String(InputStream is) throws IOException{  
	    ByteArrayOutputStream out = new ByteArrayOutputStream();  
	    byte[] b = new byte[1024 * 4];  
	    int len = 0;  
	    while((len = is.read(b)) != -1){  
	        out.write(b, 0, len);  
	    }  
	    return out.toString();  
	}  
    
    /**
     * rolelevel goes through Integer.parseInt, so text that is not a number throws
     * NumberFormatException to the caller before any SDK call. createtime is divided by 1000 with
     * integer division, so 5500 becomes 5.
     */
    public void ReportUserGameInfoData(String service,String roleName,String rolelevel,long createtime,String roleID,String serviceID){
    	// Declared final so the Runnable below can capture it.
    	final SDKParams params = new SDKParams();
    	params.put("roleId", roleID);
    	params.put("roleName", roleName);
    	params.put("roleLevel", Integer.parseInt(rolelevel));
    	params.put("roleCTime", createtime/1000);
    	params.put("zoneId", serviceID);
    	params.put("zoneName", service);
    	
    	if(InitSuccess)
		{
			((MainActivity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						UCGameSdk.defaultSdk().submitRoleData(MainActivity.this, params);
					} catch (IllegalArgumentException e) {
						
					} catch (AliNotInitException e) {
						
					} catch (AliLackActivityException e) {
						
					}
				}
			});

		}
    }
    SDKParams params;
    /**
     * The SDK's answer arrives as event 15, which tells Unity and ends the process, or event 16,
     * which does nothing.
     */
    public void ExitGame(){
    	if(InitSuccess)
		{
			((MainActivity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						UCGameSdk.defaultSdk().exit(MainActivity.this, null);
					} catch (IllegalArgumentException e) {
						
					} catch (AliNotInitException e) {
						
					} catch (AliLackActivityException e) {
						
					}
				}
			});

		}
    }
    
}
