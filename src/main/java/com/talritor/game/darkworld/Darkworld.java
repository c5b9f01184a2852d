/*
 * Runs the landscape game screen and connects it to a channel SDK: it initialises the SDK on
 * create, forwards every lifecycle event to it, and offers static entry points for login, account
 * switching, payment, role and purchase reporting, exit and resource downloads. Each entry point
 * hops onto the UI thread through the shared `instance` before calling the SDK. Results go back to
 * Lua through the base class callbacks, which run on the GL thread. Role and server values saved
 * by `sdkSubmitExt` live in shared static fields that `sdkPay` reads later.
 */
package com.talritor.game.darkworld;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.ijunhai.sdk.common.util.SdkInfo;
import com.talritor.game.darkworld.download.DownloadAsync;
import com.talritor.game.darkworld.download.Http;
import com.talritor.game.darkworld.download.HttpCallback;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.json.JSONObject;

import prj.chameleon.channelapi.ChannelInterface;
import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;

public class Darkworld extends GameSDKAbstract {

	static {
		// The native library is loaded when the class loads, before any activity instance or
		// native call exists.
		System.loadLibrary("game");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 设置横向显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Must run before any login, because `sdkLogin` sends the hashed `deviceId` computed here.
        setDeviceId();
        
        // Every static `sdk*` and download method dereferences `instance`, so they can only be
        // called after `onCreate` has reached this line.
        instance = this;

        ChannelInterface.init(this, false, new IDispatcherCb(){
            @Override
            public void onFinished(int code, JSONObject obj) {
                // The native helpers are set up only when channel init reports code 0; on any
                // other code they stay uninitialised.
                if (code == 0) {
                	PSNative.init(instance);
                    PSNetwork.init(instance);
                }
            }
        });
    }
	 
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 ChannelInterface.onActivityResult(this,requestCode,resultCode,data);
		 
	 }
	 
	public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for a 5/6/5 RGB surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
	}

    @Override
    protected void onDestroy() {
        // The SDK is notified before `super` on destroy and stop, but after `super` on restart,
        // pause, resume and new intent.
        ChannelInterface.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelInterface.onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume result is ignored.
        ChannelInterface.onResume(this,new IDispatcherCb() {
            @Override
            public void onFinished(int i, JSONObject jsonObject) {}
        });
    }

    @Override
    protected void onStop() {
        ChannelInterface.onStop(this);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChannelInterface.onNewIntent(this,intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ChannelInterface.onWindowFocusChanged(this, hasFocus, new IDispatcherCb() {
            @Override
            public void onFinished(int i, JSONObject jsonObject) {

            }
        });
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
    /**
     * Logs in through the SDK, has the game server verify the login, then reports success or
     * failure to Lua. A non-zero login code ends the flow with no Lua callback at all.
     */
    static public void sdkLogin() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChannelInterface.login(instance,new IDispatcherCb(){
                    @Override
                    public void onFinished(int code, JSONObject obj) {
                        if(code ==0){
                        	try{
                        		JSONObject params = new JSONObject();
                        		params.put("idType", "19");
                                params.put("bizApiCode", "9100000800000001");
                                // If the login result has no "uid", `get` throws, and the outer
                                // catch reports "error(...)" to Lua.
                                params.put("umid", obj.get("uid"));
                                // The token is optional: a missing "session_id" only leaves
                                // "token" out of the request.
                                try{
                                	params.put("token", obj.get("session_id").toString());
                                }
                                catch(Exception errstr)
                                {
                                	
                                }
                                params.put("deviceId", deviceId);
                                
                                JSONObject extras = new JSONObject();
                                extras.put("game_id",SdkInfo.getInstance().getGameId());
                                extras.put("channel_id",ChannelInterface.getChannelID());
                                extras.put("game_channel_id",ChannelInterface.getGameChannelId());

                                params.put("extras", extras);
                                
                                final String httpParam = params.toString();
                                // Posts the server request from the UI thread, whichever thread
                                // delivered the login result.
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    	
                                        Http.GetDataFromServer(httpParam, new HttpCallback(){

    								        @Override
    								        public void onComplete(String httpResp) {
    								            // Success is a plain substring test, so the response
    								            // must contain "retCode":"000000" exactly as
    								            // written. A space after the colon fails, and so
    								            // does an empty or null reply.
    								            if(httpResp == null || httpResp.length() == 0 || !httpResp.contains("\"retCode\":\"000000\"")){
    								            	instance.callbackForLoginFail("服务器校验失败，请重试");
    								            	return ;
    								            }
                                                // The SDK receives the response's "extras" part
                                                // before Lua is told of success.
                                                ChannelInterface.onLoginRsp(Http.SubJsonString(httpResp, "extras"));
    								            
    					            	    // Wraps the raw reply without parsing it: a reply
    					            	    // {"retCode":"000000"} becomes an object with the
    					            	    // fixed platform and idType fields and
    					            	    // "busiInfo":{"retCode":"000000"}.
    					            	    StringBuilder innerRet=new StringBuilder();
    							                innerRet.append("{");
    							                
    							            
    							                innerRet.append("\"platform\":\"junhai\"");
    							                innerRet.append(",\"idType\":\"19\"");
    							                innerRet.append(",\"busiInfo\":");
    							                innerRet.append(httpResp);
    							                innerRet.append("}");						            				    	
    						    		    	instance.callbackForLoginSucc(innerRet.toString());
    						    		    	
    								        }
    								        
    								        
    								    
    								    });
                                        
                                        
                                    }
                                });
                                
                                
                        	}
                        	catch(Exception e){
	                    		// Any JSON error while building the request reports the exception
	                    		// message to Lua as a login failure.
	                    		instance.callbackForLoginFail("error("+e.getMessage()+")");
                        	}
	                    }

                    }

                },new IAccountActionListener() {

                    // All four account-action hooks are empty, so account events raised by the SDK
                    // through this listener reach neither Java state nor Lua.
                    @Override
                    public void preAccountSwitch() {

                    }

                    @Override
                    public void onAccountLogout() {

                    }

                    @Override
                    public void afterAccountSwitch(int code, JSONObject obj) {

                    }

                    @Override
                    public void onGuestBind(JSONObject obj) {

                    }
                });
            }
        });
    }

    /**
     * When the channel supports switching, a switch that returns a non-zero code falls back to a
     * fresh `sdkLogin`. Otherwise the user is logged out, and every logout result except code 22
     * starts `sdkLogin`.
     */
    static public void sdkChangeAccount() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ChannelInterface.isSupportSwitchAccount()){
                    ChannelInterface.switchAccount(instance,new IDispatcherCb(){
                        @Override
                        public void onFinished(int code, JSONObject obj) {
                            if(code !=0)
                                sdkLogin();
                        }

                    });
                }
                else
                    ChannelInterface.logout(instance,new IDispatcherCb(){
                        @Override
                        public void onFinished(int code, JSONObject obj) {
                            if(code !=22)
                                sdkLogin();
                        }
                    });
            }
        });
    }
    
    /**
     * Saves `balance` into the shared `roleBalance` at once, then uploads a purchase record with
     * action 4. The same `price` fills both coin fields, the same `balance` fills both remaining
     * fields, and the item count is always 1.
     */
    static public void statBuyInfo( float price, float balance, String itemDesc) {
    	roleBalance = balance;
    	instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	HashMap<String,Object> extraParam = new HashMap<String,Object>();
            	
            	extraParam.put("action", 4);
            	extraParam.put("CONSUME_COIN", price);  
            	extraParam.put("CONSUME_BIND_COIN", price);  
            	extraParam.put("REMAIN_COIN",  balance);  
            	extraParam.put("REMAIN_BIND_COIN",   balance);  
            	extraParam.put("ITEM_COUNT", 1);  
            	extraParam.put("ITEM_NAME", itemDesc); 
            	extraParam.put("ITEM_DESC", "");  
            	ChannelInterface.uploadUserData(instance,extraParam);
            }
    	});
    }

    /**
     * Hides the base class method of the same signature when called through `Darkworld`. It first
     * stores the role data in the shared static fields that `sdkPay` reads, truncating `serverId`,
     * so 12.9 becomes 12.
     */
    static public void sdkSubmitExt(final String roleId, final String roleName,final String roleLevel, final String roleVipLevel, final float balance, final float serverId, final String serverName, final float action, final String roleCreateTime, final String roleUpdateTime) {
    	Darkworld.roleId = roleId;
    	Darkworld.roleName = roleName;
    	Darkworld.roleLevel = roleLevel;
    	Darkworld.roleVipLevel = roleVipLevel;
    	Darkworld.roleBalance = balance;
    	Darkworld.serverId = (int)serverId;
    	Darkworld.serverName = serverName;
    	
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> extraParam = new HashMap<String, Object>();

				extraParam.put("action", (int) action);

				// A non-numeric creation or update time is sent as 0 instead of stopping the upload.
				long tmpCreateTime = 0;
				try {
					tmpCreateTime = Long.valueOf(roleCreateTime);
				} catch (Exception e) {

				}
				extraParam.put("role_create_time", tmpCreateTime);  

				long tmpUpdateTime = 0;
				try {
					tmpUpdateTime = Long.valueOf(roleUpdateTime);
				} catch (Exception e) {

				}
				extraParam.put("role_update_time", tmpUpdateTime);  
				
				// `serverID` goes to the SDK as a string, but `serverName` below is prefixed with
				// the number, so id 3 and name "Test" give "3区Test".
				extraParam.put("serverID", String.valueOf(Darkworld.serverId));  

				extraParam.put("serverName", Darkworld.serverId + "区" + Darkworld.serverName);  // 区服名称，例如：1区测试

				extraParam.put("roleID", Darkworld.roleId);  

				extraParam.put("roleName", Darkworld.roleName);  

				// Non-numeric levels are sent as 0, so "12a" uploads level 0.
				int tmproleLevel = 0;
				try {
					tmproleLevel = Integer.parseInt(Darkworld.roleLevel);
				} catch (Exception e) {

				}
				extraParam.put("roleLevel", tmproleLevel);  

				int tmproleVipLevel = 0;
				try {
					tmproleVipLevel = Integer.parseInt(Darkworld.roleVipLevel);
				} catch (Exception e) {

				}
				extraParam.put("vipLevel", tmproleVipLevel);  

				// The balance is truncated toward zero, so 99.9 uploads 99.
				int tmpbalance = 0;
				try {
					tmpbalance = Float.valueOf(Darkworld.roleBalance).intValue();
				} catch (Exception e) {

				}
				extraParam.put("balance", tmpbalance);

				extraParam.put("partyName", "");
				
				// A failing upload is swallowed, and Lua gets no notice of it.
				try {
					ChannelInterface.uploadUserData(instance, extraParam);
				} catch (Exception e) {

				}
			}
		});

    }
    
    
	 // 申请充值
    public static void sdkPay(final float price, final String productTitle, final String productPLISTID, final String cuOrderId){
    	// Uses the role and server fields from the most recent `sdkSubmitExt`; before any such
    	// call they are "" and 0.
    	instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	// The price is converted to the smallest currency unit and truncated, so 6.5
            	// becomes 650.
            	ChannelInterface.buy(instance, 
												// 订单号
												cuOrderId,
												// 角色ID.
												Darkworld.roleId,
												// 角色名
												Darkworld.roleName,
												// 区服ID
												String.valueOf(Darkworld.serverId),
												// 产品名称
												productTitle,
												// 商品ID
												productPLISTID,
												// 附加信息
												"",
												// 购买的数量
												1,
												// 价格，单位为分
												(int)(price*100),
												"http://gameserver.example:11005/pay/notify",
												new IDispatcherCb() {
					
					// The payment result is ignored, and nothing is reported to Lua from here.
					@Override
					public void onFinished(int code, JSONObject obj) {
					}
				});
                
            }
        });
    	
    }
    

    static public void sdkExit() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	ChannelInterface.exit(instance,new IDispatcherCb() {
    				
					@Override
					public void onFinished(int code, JSONObject obj) {
						// Code 25 exits only if the result carries a "content" value other than
						// 33; a missing value defaults to 33 and so does not exit.
						switch(code)
						{
						case 25:
							int content = obj.optInt("content", 33);
							if(content!= 33)
							{
								instance.callbackForExit();
							}
							break;
						// Code 26 asks the player to confirm; only the positive button exits, and
						// cancelling leaves the game running.
						case 26:
							AlertDialog.Builder confirm = new AlertDialog.Builder(instance);
							confirm.setTitle("下次再来哦~");
							confirm.setMessage("您确定要退出游戏吗？");
							confirm.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							confirm.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									instance.callbackForExit();
								}
							});
							confirm.show();
							break;
						// Any other code exits at once.
						default:
							instance.callbackForExit();
							break;
						}
						
					}
				});
            }
        });
    }

    
	static public void downloadFile(final String resUrlPath,final String tarId,final String tarFile, final float sync){
		 instance.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	// Only a `sync` of exactly 1.0 makes the download synchronous; any other
	            	// value, such as 0.5, does not.
	            	new DownloadAsync(instance,sync == 1.0F).execute(resUrlPath,tarId,tarFile);
	            }
		 });
	}
	
	static public void downloadAllResource(final String tarId,final String tarFile){
		 instance.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	// Starts three separate download tasks, one per resource group, all with the
	            	// same id and target file.
	            	new DownloadAsync(ResourcePre.RES_UI).execute(tarId,tarFile);
	            	new DownloadAsync(ResourcePre.RES_EFFECT_UI_SK).execute(tarId,tarFile);
	            	new DownloadAsync(ResourcePre.RES_EFFECT_ROLES).execute(tarId,tarFile);
	            	
	            }
		 });
	}
	

}
