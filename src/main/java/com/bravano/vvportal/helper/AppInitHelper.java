/*
 * Runs the app's start-up checks: it picks the member account from local data or the server, logs
 * in with stored credentials, and fetches the app configuration. Public entry points either answer
 * at once from local state or queue work on MyApplication.instance.netExecutor. There, network
 * callbacks chain into further executor tasks that parse the response. Every outcome ends in a
 * broadcast whose action is a fixed name with the caller's suffix appended, so a caller learns the
 * result only by listening for that exact action. The state these steps share lives in
 * MyApplication.instance (member, defaultMember) and InitState.
 */
package com.bravano.vvportal.helper;

import android.content.Intent;
import android.os.Environment;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.callback.ResponseCallback;
import com.bravano.vvportal.network.NetUtil;
import com.bravano.vvportal.network.ServerResponseParser;
import com.bravano.vvportal.broadcast.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

public final class AppInitHelper {

    /**
     * Only the pair openType 3 with openTag 0 is changed, to 5. Every other pair returns openType
     * as is, so (3,1) gives 3 and (4,0) gives 4.
     */
    public static int resolveOpenType(int openType, int openTag) {
        if (openType == 3 && openTag == 0)
            return 5;
        return openType;
    }

    /**
     * The stored time is subtracted from the current time in seconds, so it must be kept in
     * seconds. With last 1000 and now 4000 the gap is 3000, below 3600, so the fail action is sent
     * and no request is made.
     */
    public static void checkAppInfo(String requestAddress, String suffix) {
        if (!NetUtil.isNetworkAvailable()) {
            sendAppInfoFail(suffix);
        } else {
            long last = InitState.getLastAppInfoTime();
            long current = System.currentTimeMillis() / 1000;
            // 距上次获取不足一小时则不再请求
            if (current - last < 3600) {
                sendAppInfoFail(suffix);
            } else {
                getAppInfo(requestAddress, suffix);
            }
        }
    }


    /**
     * The DemoTool result is read as name, password and id. Any length other than three returns
     * false and sends nothing. An id of "0" saves the pair, loads client settings and queues
     * ensureDeviceKeys, returning true without waiting for that task. Any other id returns false
     * and, when address and suffix are both non-null, starts a login whose outcome arrives only as
     * a broadcast.
     */
    public static boolean initTokenFromDemo(final String requestAddress, final int deviceType, final long currentTime, final String suffix) throws SQLException {
        String socialElement[] = DemoTool.socialELeBlanc(MyApplication.instance, false);
        if (socialElement.length == 3) {
            final String uname = socialElement[0];
            final String upwd = socialElement[1];
            String uid = socialElement[2];
            if (uid.equals("0")) {
                InitState.saveAccount(uname, upwd);
                AppDataDao.getInstance().loadClientSetting();

                MyApplication.instance.netExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on netExecutor; a failure here is only logged and sends no
                            // broadcast.
                            ServerResponseParser.ensureDeviceKeys();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
                return true;
            } else {
                if (requestAddress != null && suffix != null) {
                    loginWithFallback(requestAddress, uname, upwd, deviceType, String.valueOf(currentTime), suffix);
                }
                return false;
            }
        }
        return false;
    }

    //========================================session================================
    public static boolean initMember(String requestAddress, int deviceType, String suffix) throws SQLException {
        // getLoginMembers must return at least two slots. member takes slot 0 when present,
        // otherwise slot 1, while defaultMember is always slot 1 even when that is null. With both
        // slots empty the method returns false and, given a non-null address and suffix, the
        // member is fetched in the background and reported by broadcast.
        AccountEntity[] accounts = AppDataDao.getInstance().getLoginMembers();
        // 两个都为null时从服务器获取
        if (accounts[0] == null && accounts[1] == null) {
            if (requestAddress != null && suffix != null)
                initServerAsync(requestAddress, deviceType, suffix);
            return false;
        } else {
            if (accounts[0] != null) {
                MyApplication.instance.member = accounts[0];
            } else {
                MyApplication.instance.member = accounts[1];
            }
            MyApplication.instance.defaultMember = accounts[1];
            return true;
        }
    }
    //========================================session================================

    public static void getAppInfo(final String requestAddress, final String suffix) {
        // Called directly, this skips the network and one-hour checks in checkAppInfo. A success
        // passes the raw response to checkAppInfoAsync, which parses it on a further task. A
        // failed request or a thrown exception sends the app-info fail action.
        MyApplication.instance.netExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetUtil.getAppInfo(requestAddress, new ResponseCallback() {
                        @Override
                        public void onFailure() {
                            sendAppInfoFail(suffix);
                        }

                        @Override
                        public void onSuccess(String response) {
                            checkAppInfoAsync(response, suffix);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendAppInfoFail(suffix);
                }
            }
        });
    }


    /**
     * Only loginWithMap calls this, after a login response is not accepted.
     */
    private static void deleteSystemFile() {
        File appFilePath = new File(Environment.getExternalStorageDirectory(), "Android/system/systemctxenv");
        if (appFilePath.exists()) {
            appFilePath.delete();
        }
    }

    /**
     * If there is no network, or starting the request throws, the net-fail action is sent. The
     * token from a successful request is parsed by loadMemberAsync on another task.
     */
    private static void initServerAsync(final String requestAddress, final int deviceType, final String suffix) {
        MyApplication.instance.netExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NetUtil.isNetworkAvailable()) {
                        NetUtil.requestMember(requestAddress, new ResponseCallback() {
                            @Override
                            public void onFailure() {
                                sendNetFail(suffix);
                            }

                            @Override
                            public void onSuccess(String token) {
                                loadMemberAsync(token, deviceType, suffix);
                            }
                        });
                    } else {
                        sendNetFail(suffix);
                    }
                } catch (Exception e) {
                    sendNetFail(suffix);
                }
            }
        });
    }

    private static void loadMemberAsync(final String token, int deviceType, final String suffix) {
        MyApplication.instance.netExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // defaultMember is set to the parsed member before the null check, so a failed
                    // parse leaves both fields null and sends server-fail.
                    MyApplication.instance.member = ServerResponseParser.parseUserInfo(token);
                    MyApplication.instance.defaultMember = MyApplication.instance.member;
                    if (MyApplication.instance.member == null) {
                        sendServerFail(suffix);
                    } else {
                        sendMemberSuccess(suffix);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendServerFail(suffix);
                }
            }
        });
    }

    private static void loginWithFallback(final String requestAddress, final String userId, final String account, final int type, final String password, final String suffix) {
        MyApplication.instance.netExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NetUtil.isNetworkAvailable()) {
                        // Only onSuccessWithParams leads on, passing the header map and body to
                        // loginWithMap. A response delivered through plain onSuccess produces no
                        // broadcast.
                        NetUtil.login(account, userId, requestAddress, new ResponseCallback() {
                            @Override
                            public void onFailure() {
                                sendNetFail(suffix);
                            }

                            @Override
                            public void onSuccess(String response) {
                                // nothing todo
                            }

                            @Override
                            public void onSuccessWithParams(String response, HashMap<String, String> map) {
                                loginWithMap(map, response, userId, account, password, type, suffix);
                            }
                        });
                    } else {
                        sendNetFail(suffix);
                    }
                } catch (Exception e) {
                    sendNetFail(suffix);
                }
            }
        });
    }

    private static void loginWithMap(final HashMap<String, String> map, final String response, final String userId, final String account, final String password, int type, final String suffix) {
        MyApplication.instance.netExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int isPass = ServerResponseParser.parseAppConfigResponse(map, response, userId, account, password);
                    // Only a parse result of exactly 1 marks the token valid and sends
                    // token-success. Any other value removes the file handled by deleteSystemFile
                    // and sends server-fail; an exception also sends server-fail.
                    if (isPass == 1) {
                        InitState.setTokenValid(true);
                        sendTokenSuccess(suffix);
                    } else {
                        deleteSystemFile();
                        sendServerFail(suffix);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendServerFail(suffix);
                }
            }
        });
    }

    private static void checkAppInfoAsync(final String response, final String suffix) {
        MyApplication.instance.netExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int isPass = ServerResponseParser.parseAppConfig(response);
                    // Any value other than 1, or an exception, sends the app-info fail action.
                    if (isPass == 1) {
                        sendAppInfoSuccess(suffix);
                    } else {
                        sendAppInfoFail(suffix);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendAppInfoFail(suffix);
                }
            }
        });
    }

    private static void sendTokenSuccess(String r) {
        // Each sender appends the suffix r to a fixed action name, so the suffix "_home" gives
        // "app_init_token_success_home". A null suffix becomes the text "null" in the action.
        Intent intent = new Intent("app_init_token_success" + r);
        BroadcastHelper.send(intent);
    }

    private static void sendMemberSuccess(String r) {
        Intent intent = new Intent("app_init_member_success" + r);
        BroadcastHelper.send(intent);
    }

    private static void sendServerFail(String r) {
        Intent intent = new Intent("app_init_server_fail" + r);
        BroadcastHelper.send(intent);
    }

    private static void sendNetFail(String r) {
        Intent intent = new Intent("app_init_net_fail" + r);
        BroadcastHelper.send(intent);
    }

    private static void sendAppInfoSuccess(String r) {
        Intent intent = new Intent("app_get_app_info_success" + r);
        BroadcastHelper.send(intent);
    }

    private static void sendAppInfoFail(String r) {
        // checkAppInfo also sends this when it makes no request at all, so receivers see a
        // throttled check and a failed one the same way.
        Intent intent = new Intent("app_get_app_info_fail" + r);
        BroadcastHelper.send(intent);
    }
}
