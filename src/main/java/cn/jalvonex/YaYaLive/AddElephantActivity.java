/*
 * Lets a user recharge a balance: the typed amount is kept to at most eight digits without a lone
 * leading zero and previewed at ten units per unit of money, then posted with the stored session
 * id to a charge endpoint. The server's content string is passed to Alipay's PayTask, and after a
 * successful payment the balance is fetched again and shown. Network and payment work runs on
 * background threads that report back through one Handler by message code: 0 carries the order
 * string, 2 means a request failed, and 4 carries the payment result. The starting balance comes
 * from the launching intent, and the session id and user id come from the userinfo preferences.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvonex.YaYaLive.alipay.PayResult;
import cn.jalvonex.YaYaLive.bean.Elephantnum;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddElephantActivity extends Activity {
    private ImageView back;
    private TextView remain_elephant_num;
    private TextView elephant_num;
    private EditText input_pay_money;
    /**
     * Last amount parsed from the input; both the text watcher on the main thread and the submit
     * thread write it, and it feeds the preview and the charge request.
     */
    private Long totalPayment;
    private TextView pay_confirm;
    private String gzhuserid;
    private String jsessionid;
    /**
     * Balance text passed in by the caller under the intent extra elephantnum; it is shown as is
     * until a successful payment replaces it.
     */
    private String elephantnum;
    private OkHttpClient okhttp;
    /**
     * Separate client used only for the charge request, while okhttp serves the balance query;
     * both use default settings.
     */
    private OkHttpClient okhttps;
    private static final String TAG = "AddElephantActivity";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addelephant);
        back = (ImageView) findViewById(R.id.activity_payelephant_back);
        remain_elephant_num = (TextView) findViewById(R.id.activity_payelephant_remain_elephantNumber);
        elephant_num = (TextView) findViewById(R.id.activity_payelephant_payelephant_total);
        input_pay_money = (EditText) findViewById(R.id.activity_payelephant_input_payment_amount);
        pay_confirm = (TextView) findViewById(R.id.activity_payelephant_text_confirm);

        //获取本地userdata
        SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Written by the login flow in BeginActivity; if that never ran, an empty string results
        // and is still sent in the requests below.
        jsessionid = sp.getString("sessionid", "");
        gzhuserid = sp.getString("gzhuserid", "");

        //获取intent
        Intent intent = getIntent();

        elephantnum = intent.getStringExtra("elephantnum");
        remain_elephant_num.setText(elephantnum);

        //初始化okhttp
        okhttp = new OkHttpClient();

        //初始化okhttps，用于支付上传
        okhttps = new OkHttpClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //返回
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddElephantActivity.this.onBackPressed();
                AddElephantActivity.this.finish();
            }
        });

        //输入充值金额
        input_pay_money.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int editStart = input_pay_money.getSelectionStart();
                    int editEnd = input_pay_money.getSelectionEnd();
                    // The listener is detached while it edits s itself, so the deletions below do
                    // not call afterTextChanged again; it is attached back at the end.
                    input_pay_money.removeTextChangedListener(this);
                    String regEx = "0[0-9]"; // 正则表达式，以0开头的
                    Pattern pattern = Pattern.compile(regEx);
                    Matcher matcher = pattern.matcher(s.toString());
                    // matches() needs the whole text to fit, so only a two-character text like
                    // "05" loses its zero and becomes "5", with the cursor moved back one; "012"
                    // is left as it is.
                    if (matcher.matches()) {
                        s.delete(0, 1);// 去掉开头的0，编辑的位置往前推一位
                        editStart = editStart - 1;
                        editEnd = editEnd - 1;
                    }
                    /*控制长度在8位以内*/
                    while (s.toString().length() > 8) {
                        s.delete(editStart - 1, editEnd);// 以编辑的位置往前推着
                        editStart = editStart - 1;
                        editEnd = editEnd - 1;
                    }
                    input_pay_money.setSelection(editStart);
                    if(!"".equals(input_pay_money.getText().toString().trim())){

                        // With eight digits at most the value fits easily in a long, so parsing
                        // fails only on text that is not a number, and the catch below absorbs
                        // that.
                        totalPayment = Long.valueOf(input_pay_money.getText().toString().trim());

                        // Preview at ten units per unit of money: an input of 25 shows "250个象数".
                        elephant_num.setText(totalPayment*10+"个象数");
                    }else {
                        elephant_num.setText("0个象数");
                    }

                    input_pay_money.addTextChangedListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //点击提交
        pay_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field stops here with a prompt; any other text goes on to the request
                // thread.
                if (input_pay_money.length() <= 0) {
                    Toast.makeText(AddElephantActivity.this, "请输入充值金额", Toast.LENGTH_SHORT).show();
                } else {
                    // execute() blocks, so the request runs off the main thread and reports its
                    // outcome only through handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                totalPayment = Long.valueOf(input_pay_money.getText().toString().trim());
                                // The session id travels both as a jsessionid path parameter in
                                // the URL and as a form field, and chargeMethod and money appear
                                // in both the query string and the body.
                                String url = YaYaApp.HTTPS_SERVER + "/charge!AlipayChargeByGzh" + ";jsessionid=" + jsessionid + "?chargeMethod=1&money=" + totalPayment;
                                Log.e(TAG, "payurl money: "+totalPayment);
                                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder()
                                        .add("jsessionid", jsessionid)
                                        .add("chargeMethod", "1")
                                        .add("money", totalPayment + "");
                                RequestBody body = formEncodingBuilder.build();
                                Request request = new Request.Builder()
                                        .url(url)
                                        .post(body)
                                        .build();
                                Response response = okhttps.newCall(request).execute();
                                if (response.isSuccessful()) {
                                    String json = response.body().string();
                                    JSONObject jsonObject = new JSONObject(json);
                                    // Status "0" means the server returned an order; its content
                                    // string goes to case 0 of handler as the payment order.
                                    if ("0".equals(jsonObject.getString("status"))) {
                                        Message msg = Message.obtain();
                                        msg.obj = jsonObject.getString("content");
                                        msg.what = 0;
                                        handler.sendMessage(msg);
                                    } else {
                                        handler.sendEmptyMessage(2);
                                        Log.e("支付出现错误了", "出错了");
                                    }
                                }else{
                                    Log.e(TAG, "支付返回码: "+response.code() );
                                    // The body is closed because it is not read on this path.
                                    response.body().close();
                                    handler.sendEmptyMessage(2);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Network and parse failures both end in message 2, which shows
                                // the same toast as an unsuccessful response.
                                handler.sendEmptyMessage(2);
                                Log.e("IOException", e.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(2);
                                Log.e("JSONException", e.getMessage());
                            }
                        }
                    }).start();

                }

            }
        });
    }

    //结果处理
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, since the Handler is created with the activity; the
            // messages come from the request and payment threads.
            switch (msg.what) {
                case 0:
                    final String payInfo = (String) msg.obj;
                    // PayTask.pay blocks until the payment finishes, so it runs on its own thread
                    // and sends its raw result string back as message 4.
                    Thread payThread = new Thread() {
                        public void run() {
                            PayTask alipay = new PayTask(AddElephantActivity.this);
                            String result = alipay.pay(payInfo, true);

                            Message msg = Message.obtain();
                            msg.obj = result;
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }
                    };
                    payThread.start();
                    break;
                case 2:
                    Toast.makeText(AddElephantActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // PayResult parses the raw string, and only its resultStatus decides which
                    // toast appears.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(AddElephantActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // After a successful payment the balance is asked for again from the
                        // server instead of being computed locally.
                        getElephantNum();
                    } else {
                        // "8000"代表支付结果确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(AddElephantActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值判断为支付失败
                            Toast.makeText(AddElephantActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //返回键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and is reported as handled; every other key goes to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Asks the server for the stored user's current balance and, on status "0", shows gzhcredit of
     * the first content entry in remain_elephant_num; failures are only logged, leaving the old
     * value on screen.
     */
    public void getElephantNum(){
       new Thread(new Runnable() {
           @Override
           public void run() {
               try {
                   final String getelephantnumurl = YaYaApp.HTTPS_SERVER + "/meetlive!getCreditRule" + ";jsessionid=" + jsessionid + "?" ;
                   FormEncodingBuilder elephantnumbuilder = new FormEncodingBuilder()
                           .add("jsessionid", jsessionid)
                           .add("gzhuserid", gzhuserid);

                   RequestBody requestBody = elephantnumbuilder.build();
                   Request request = new Request.Builder()
                           .url(getelephantnumurl)
                           .post(requestBody)
                           .build();
                   Response response = okhttp.newCall(request).execute();
                   if (response.isSuccessful()) {
                       final String result = response.body().string();
                       Log.e(TAG, "获取象数返回结果: "+result );

                       final JSONObject jsonObject = new JSONObject(result);
                       // Views may only be changed on the main thread, so the body string and
                       // parsed JSON read here are handed over with runOnUiThread.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               try {
                                   if(jsonObject.getString("status").equals("0")){
                                       Gson gson = new Gson();
                                       // The same text is parsed twice: JSONObject supplies the
                                       // status and Gson maps it into Elephantnum for the balance.
                                       Elephantnum elephantbean = gson.fromJson(result, Elephantnum.class);
                                       int num = elephantbean.getContent().get(0).getGzhcredit();
                                       Log.e("充值后象数数量",num+"");
                                       remain_elephant_num.setText(num+"");
                                   }
                               } catch (JSONException e) {
                                   e.printStackTrace();
                               }
                           }
                       });
                   }else{
                       Log.e(TAG, "获取象数失败: "+response.code() );
                   // Closed because the body is not read when the response fails.
                   response.body().close();
                   }
               } catch (IOException e) {
                   e.printStackTrace();
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }).start();
    }
}
