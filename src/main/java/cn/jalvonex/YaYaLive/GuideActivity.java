/*
 * Shows a guide screen with a single enter button. The click writes "is_guide_show" = true to the
 * "config" preferences through PrefUtils, opens LoginActivity and finishes this activity.
 */
package cn.jalvonex.YaYaLive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import cn.jalvonex.YaYaLive.utils.PrefUtils;

/**
 * 引导页：第一次使用时显示，点击“立即体验”后不再显示，进入登录页
 */
public class GuideActivity extends Activity {
    private Button guide_enter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        guide_enter = (Button) findViewById(R.id.guide_enter);
        guide_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //记录已经看过引导页
                PrefUtils.setBoolean("is_guide_show", true, getApplicationContext());
                // PrefUtils.setBoolean uses commit(), so the flag is already written when
                // LoginActivity starts.
                startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                // finish() takes the guide off the back stack, so Back from the login screen does
                // not come back here.
                finish();
            }
        });
    }
}
