/*
 * Lets the user buy point packs through the Play in-app billing service and shows the current
 * point balance from the server. A point button opens a progress dialog and asks the server for a
 * payload (handler code 100). The reply launches the Play purchase screen, whose result (request
 * code 1001) is parsed and posted back to the server to credit points (handler code 200), after
 * which the balance is fetched again. mBillingService is filled in by mServiceConn after binding
 * in onCreate and backs every purchase call. Owned purchases are consumed before and after each
 * attempt, and the shared dialog field is dismissed by whichever callback ends the flow.
 */
package com.mibevo.camandchat.view;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.vending.billing.IInAppBillingService;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.billingutil.IabHelper;
import com.mibevo.camandchat.billingutil.IabResult;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.util.Util;
import com.github.nikartm.button.FitButton;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PointActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String DEBUG_TAG = "##PointActivity";
    private Context mContext;             //현재 액티비티의 컨텍스트 정보
    private TopApplication superApp = null;
    /**
     * Remote billing interface; it is null until mServiceConn connects and again after a
     * disconnect, so every purchase call depends on binding having finished.
     */
    private IInAppBillingService mBillingService;
    /**
     * Progress dialog from the most recent showDialog call; the callbacks that end a network or
     * billing step dismiss it if set.
     */
    private Dialog dialog = null;
    private TextView user_point;
    /**
     * Used only for setup and handleActivityResult; the purchases themselves go straight through
     * mBillingService. It is set to null in onDestroy.
     */
    private IabHelper mHIabHelper;
    private ArrayList<HashMap> msgList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point);

        mContext = PointActivity.this;
        superApp = (TopApplication) getApplicationContext();

        // Keeps the window out of screenshots and non-secure displays while point data is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.point_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("포인트 충전");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    finish();
                }
            });

        //결제 처리
        /** 결제시작 **/
        //1. 서비스 연결
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes the bind explicit; the connection
        // result arrives later in mServiceConn, not before the next lines run.
        intent.setPackage("com.android.vending");
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);

        //2. 결정 초기화 처리
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHIabHelper = new IabHelper(mContext, base64EncodedPublicKey);

        mHIabHelper.enableDebugLogging(true);           //디버깅 플래그 Setup전에 호출 필수
        // Setup runs asynchronously; whether or not it succeeds, leftover owned purchases are
        // consumed, with a toast only on failure.
        mHIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Toast.makeText(mContext, "구매 실패", Toast.LENGTH_SHORT).show();
                    Consume();
                } else {
                    //정상
                    Consume();
                    if (mHIabHelper == null) return;
                }
            }
        });

        user_point = (TextView) findViewById(R.id.user_point);


        // Each button id point_k_btn is routed through onClick to product id point_k, so the local
        // variable names do not decide which product is bought.
        FitButton btn_5000 = (FitButton) findViewById(R.id.point_5_btn);
        btn_5000.setOnClickListener(this);

        FitButton btn_3000 = (FitButton) findViewById(R.id.point_4_btn);
        btn_3000.setOnClickListener(this);

        FitButton btn_2000 = (FitButton) findViewById(R.id.point_3_btn);
        btn_2000.setOnClickListener(this);

        FitButton btn_1000 = (FitButton) findViewById(R.id.point_2_btn);
        btn_1000.setOnClickListener(this);

        FitButton btn_500 = (FitButton) findViewById(R.id.point_1_btn);
        btn_500.setOnClickListener(this);

        FitButton btn_100 = (FitButton) findViewById(R.id.point_0_btn);
        btn_100.setOnClickListener(this);

        //QnA
        Button btn_qna = (Button) findViewById(R.id.point_qna_btn);
        btn_qna.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        DLog.d(DEBUG_TAG, "########## onResume()");
        // Runs on every resume, so the balance refreshes on first show and again on return from
        // the purchase screen or any other activity.
        getUserInfo();
        super.onResume();
    }

    /**
     * Posts the user id to the server and writes the returned balance into user_point, dismissing
     * the progress dialog when a body arrives or the call fails.
     */
    private void getUserInfo() {
        // 레트로핏 구현 및 실행 부분
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(superApp.host_adr)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);

        // The request body is built as {"clientPara":{"user_id":...}} and sent to the service as a
        // string.
        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", superApp.myUserId);

        // 전송 파라미터 형식 설정 및 변환 수행.
        JSONObject subParams = new JSONObject();
        subParams.put("clientPara", clientPara);

        Call<JsonObject> post = service.getUserInfo(subParams.toString());
        post.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 정상 리턴 되었을 때
                if (response.isSuccessful()) {
                    final JsonObject jsonObject = response.body();
                    // The Gson body is turned back into text and reparsed with json-simple to
                    // reach the Result object; a non-2xx status or an empty body leaves the text
                    // and the dialog untouched.
                    if(jsonObject != null) {
                        DLog.d(DEBUG_TAG, "======================================");

                        // 문자열 형태의 JSON 파싱
                        JSONObject jsonResult = (JSONObject)((JSONObject) JSONValue.parse(String.valueOf(jsonObject))).get("Result");

                        // Parsing 된 JSON String 결과 얻기
                        if("01".equals(jsonResult.get("isSuccess").toString())){
                            String user_point_result = jsonResult.get("user_point").toString();
                            // An empty user_point is shown as zero, e.g. "" becomes "0 Point"
                            // while "1500" becomes "1500 Point".
                            if("".equals(user_point_result)) user_point_result = "0";

                            user_point.setText(user_point_result + " Point");
                        } else {
                            // Any isSuccess other than "01" shows zero rather than keeping the
                            // previous value.
                            user_point.setText("0 Point");
                        }

                        //Loading Dialog Close
                        if(dialog != null) {
                            dialog.dismiss();
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 통신 실패 (인터넷 끊킴, 예외 발생 등 시스템적 이유)
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");

                //Loading Dialog Close
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        DLog.d(DEBUG_TAG, "#### onDestroy");
        super.onDestroy();

        // Consumes anything still owned before the helper and the service binding are released
        // below, since Consume needs mBillingService.
        Consume();

        EventBus.getInstance().unregister(this);
        if (mHIabHelper != null) {
            mHIabHelper.dispose();
        }
        mHIabHelper = null;

        /** 결제종료 **/
        if (mServiceConn != null) {
            // Unbinding only after Consume keeps mBillingService usable for that last call; the
            // field is cleared afterwards.
            mContext.unbindService(mServiceConn);
            mBillingService = null;
        }
    }

    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish");
        // The caller always receives RESULT_OK with the launching intent, whether or not anything
        // was bought.
        setResult(RESULT_OK, getIntent());
        super.finish();
    }


    //결제 준비
    public void AlreadyPurchaseItems(String id, String payLoad) {
        // Consumes every owned in-app purchase and then starts the purchase for id with the server
        // payload. An exception anywhere, for instance while mBillingService is still null, is
        // printed and skips Buy.
        try {
            // API version 3, type inapp and a null continuation token, so only the first page of
            // owned items is read.
            Bundle ownedItems = mBillingService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            int getResponseCode = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 means the owned list is present; any other code skips consuming
            // but still calls Buy.
            if (getResponseCode == 0) {
                ArrayList<String> ownedData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String[] mConsumeItems = new String[ownedData.size()];
                for (int i = 0; i < ownedData.size(); i++) {
                    String TempItem = ownedData.get(i);
                    JSONObject object = (JSONObject) JSONValue.parse(TempItem);
                    mConsumeItems[i] = object.get("purchaseToken").toString();
                    DLog.d(DEBUG_TAG, "tokens[i] : " + mConsumeItems[i]);
                    // Each purchase token is consumed one at a time, so an item bought earlier can
                    // be bought again.
                    mBillingService.consumePurchase(3, mContext.getPackageName(), mConsumeItems[i]);
                }
            }
            Buy(id, payLoad);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the billing service for a purchase intent and launches it; a missing intent or any
     * exception consumes leftovers instead.
     */
    public void Buy(String id, String payLoad) {
        //아이템 구매시작
        try {
            Bundle buyIntentBundle = mBillingService.getBuyIntent(3, mContext.getPackageName(), id, "inapp", payLoad);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if(pendingIntent != null){
                // Request code 1001 is the one onActivityResult handles; the three zero ints add
                // no intent flags.
                this.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), null);
                DLog.d(DEBUG_TAG, "#### pendingIntent : " + pendingIntent);
            } else{
                Toast.makeText(mContext, "구매 실패", Toast.LENGTH_SHORT).show();
                Consume();
            }
        } catch (Exception e) {
            Consume();
            DLog.d(DEBUG_TAG, "#### Buy error : " + e.getMessage());
        }
    }

    //소모
    public void Consume(){
        // Same consume loop as AlreadyPurchaseItems, without starting a purchase. Exceptions,
        // including those from a service not yet bound, are printed and ignored, so callers never
        // see a failure.
        String[] mConsumeItems;
        try {
            Bundle ownedItems = mBillingService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                mConsumeItems = new String[ownedData.size()];
                for (int i = 0; i < ownedData.size(); i++) {
                    String TempItem = ownedData.get(i);
                    JSONObject object = (JSONObject) JSONValue.parse(TempItem);
                    mConsumeItems[i] = object.get("purchaseToken").toString();
                    DLog.d(DEBUG_TAG, "tokens[i] : " + mConsumeItems[i]);
                    mBillingService.consumePurchase(3, mContext.getPackageName(), mConsumeItems[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a purchase for product_id. It consumes leftovers, then asks the server to save a
     * payload for it, passing code 100, the value the handler's payload branch checks.
     */
    public void getPayload(String product_id){
        //이전 구매 Consume
        Consume();

        String host = superApp.host_adr + "api/talk/saveInAppPayload.do";

        // The server reply must carry payload and buy_key under Result, which the handler passes
        // on to AlreadyPurchaseItems.
        HashMap data = new HashMap();
        data.put("user_id", superApp.myUserId);
        data.put("buy_key", product_id);
        //Nao 백그라운드 작업 실행
        new Nao(handler, host, mContext, 100).execute(data);
    }

    //구매 이후 응답 핸들러
    private Handler handler = new Handler() {
        // Created while the activity is constructed on the main thread, so replies are handled
        // there. what 200 is the point save after a purchase and what 100 is the payload request;
        // any other value shows an error and closes the dialog.
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if(msg.what == 200) {
                try {
                    /**서버 결제 정상 처리 확인**/
                    String isSuccess = Util.jsonParser(msg.obj.toString(),"Result","isSuccess");

                    // A confirmed save refreshes the balance through getUserInfo; the dialog is
                    // closed below either way.
                    if( "01".equals(isSuccess) ){

                        // 포인트 갱신
                        getUserInfo();

                    } else {
                        Toast.makeText(mContext, "결제오류!!", Toast.LENGTH_SHORT).show();
                    }

                    //Loading Dialog Close
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();

                    //Loading Dialog Close
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            } else if(msg.what == 100) {

                /**서버 결제 정상 처리 확인**/
                String isSuccess = Util.jsonParser(msg.obj.toString(),"Result","isSuccess");

               // Only a "01" reply opens the purchase screen, and the dialog is not dismissed on
               // this path.
               if( "01".equals(isSuccess) ){
                   String payload = Util.jsonParser(msg.obj.toString(),"Result","payload");
                   String buy_key = Util.jsonParser(msg.obj.toString(),"Result","buy_key");

                    AlreadyPurchaseItems(buy_key, payload);                     //결제창 보여주기
                } else {
                    Toast.makeText(mContext, "결제오류!!", Toast.LENGTH_SHORT).show();
                    //Loading Dialog Close
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }

            } else {
                Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
                //Loading Dialog Close
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    };

    //이하 결제 처리(onActivityResult)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1001 from Buy; other codes fall through the switch untouched.
        DLog.d(DEBUG_TAG, "########## ImgTalkFragment onActivityResult() : " + requestCode + " / " + resultCode);

        switch(requestCode) {

            //결제 처리
            case 1001:
                if (resultCode == RESULT_OK) {
                    DLog.d(DEBUG_TAG, "########## resultCode : " + resultCode);
                    // The purchase is reported to the server only when the helper does not claim
                    // the result. A claimed result or a non-OK result code just consumes
                    // leftovers.
                    if (!mHIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                        super.onActivityResult(requestCode, resultCode, data);

                        DLog.d(DEBUG_TAG, "########## resultCode : " + resultCode);

                        // Consuming happens before the purchase data is sent to the server.
                        Consume();

                        //결제 완료된 경우 점수 저장 처리
                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

                        // The purchase JSON must carry productId, developerPayload, orderId,
                        // purchaseToken and packageName. A missing key throws on toString and
                        // falls to the catch, which consumes again.
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                        DLog.d(DEBUG_TAG, "##responseCode : " + responseCode);
                        DLog.d(DEBUG_TAG, "##purchaseData : " + purchaseData);
                        DLog.d(DEBUG_TAG, "##dataSignature : " + dataSignature);

                        try {
                            JSONObject jsonResult = (JSONObject) JSONValue.parse(purchaseData);

                            String product_id = jsonResult.get("productId").toString();
                            String developerPayload = jsonResult.get("developerPayload").toString();
                            String orderId = jsonResult.get("orderId").toString();
                            String purchaseToken = jsonResult.get("purchaseToken").toString();
                            String packageName = jsonResult.get("packageName").toString();

                            DLog.d(DEBUG_TAG, "##jsonResult : " + jsonResult);
                            DLog.d(DEBUG_TAG, "##productId : " + product_id);
                            DLog.d(DEBUG_TAG, "##developerPayload : " + developerPayload);

                            //포인트 충전
                            String host = superApp.host_adr + "api/talk/saveInAppPoint.do";

                            // orderId is sent as point_key; the reply goes to the handler with
                            // code 200, the value its point-save branch checks.
                            HashMap data0 = new HashMap();
                            data0.put("user_id",  superApp.myUserId);
                            data0.put("productId", product_id);
                            data0.put("app_type", superApp.app_type);
                            data0.put("point_key", orderId);
                            data0.put("developerPayload", developerPayload);
                            data0.put("purchaseToken", purchaseToken);
                            data0.put("packageName", packageName);

                            //Nao 백그라운드 작업 실행
                            new Nao(handler, host, mContext, 200).execute(data0);


                        } catch (Exception e) {
                            Consume();
                            e.printStackTrace();
                        }

                    } else {
                        Consume();
                    }

                } else {
                    Consume();
                }

                break;
        }
    }


    /**
     * Keeps mBillingService in step with the binding: set on connect, cleared on disconnect.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onClick(View view) {
        // Each of the six point buttons shows the progress dialog before requesting a payload, so
        // the dialog is open while the server and billing calls run.
        switch(view.getId()){
            case R.id.point_0_btn:
                showDialog();
                DLog.d(DEBUG_TAG, "#### point_0_btn Click");
                getPayload("point_0");
                break;
            case R.id.point_1_btn:
                showDialog();
                DLog.d(DEBUG_TAG, "#### point_1_btn Click");
                getPayload("point_1");
                break;
            case R.id.point_2_btn:
                showDialog();
                DLog.d(DEBUG_TAG, "#### point_2_btn Click");
                getPayload("point_2");
                break;
            case R.id.point_3_btn:
                showDialog();
                DLog.d(DEBUG_TAG, "#### point_3_btn Click");
                getPayload("point_3");
                break;
            case R.id.point_4_btn:
                showDialog();
                DLog.d(DEBUG_TAG, "#### point_4_btn Click");
                getPayload("point_4");
                break;
            case R.id.point_5_btn:
                showDialog();
                DLog.d(DEBUG_TAG, "#### point_5_btn Click");
                getPayload("point_5");
                break;
            // The QnA button opens QnAActivity and closes this screen, so finish and its RESULT_OK
            // run.
            case R.id.point_qna_btn:
                DLog.d(DEBUG_TAG, "#### point_qna_btn Click");
                Intent intent = new Intent(mContext, QnAActivity.class);
                mContext.startActivity(intent);
                finish();
                break;
            default:
                break;

        }
    }

    public void showDialog() {
        // Builds a new dialog on each call and overwrites the field, so the callbacks can only
        // dismiss the latest dialog.
        dialog = new Dialog(mContext, R.style.NewDialog);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vv = inflater.inflate(R.layout.progress_circle, null);

        dialog.setContentView(vv);
        dialog.show();
    }
}
