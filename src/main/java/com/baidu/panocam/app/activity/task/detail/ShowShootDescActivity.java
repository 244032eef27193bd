/*
 * Shows four shooting requirements (time, shooting, naming, count), passed in as string extras
 * under the EXTRA_ keys, in a title-less window whose back button closes it. onCreate looks up the
 * views first, then binds the listener, then fills the text, since the later steps read the fields
 * the first one sets.
 */
package com.baidu.panocam.app.activity.task.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.panocam.R;
import com.baidu.ui.meterial.view.TextViewMt;

/**
 * 显示拍摄要求
 */
public class ShowShootDescActivity extends Activity
{
    /**
     * Callers use these keys when building the intent; they are public and not final, so
     * reassigning one changes the key fillExtras looks for.
     */
    public static String EXTRA_TIME_REQUIREMENT = "timeRequirement";
    public static String EXTRA_SHOOT_REQUIREMENT = "shootRequirement";
    public static String EXTRA_NAME_REQUIREMENT = "nameRequirement";
    public static String EXTRA_COUNT_REQUIREMENT = "countRequirement";

    private TextViewMt backButton;
    private View descView;
    private TextView timeText;
    private TextView shootText;
    private TextView nameText;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Removes the title bar; Android requires this before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_show_shoot_detail);

        initViews();
        bindListeners();
        fillExtras();

    }

    private void initViews()
    {
        backButton = (TextViewMt)findViewById(R.id.tvBack);
        descView = findViewById(R.id.shootDescExpandableView);
        // The four text views are looked up inside the description container rather than the whole
        // window.
        timeText = (TextView) descView.findViewById(R.id.tvTimeRequirement);
        shootText = (TextView)descView.findViewById(R.id.tvShootRequirement);
        nameText = (TextView)descView.findViewById(R.id.tvNameRequirement);
        countText = (TextView) descView.findViewById(R.id.tvCountRequirement);
    }

    private void bindListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }


    private void fillExtras()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // Each label is set only when its extra is present, so a missing one keeps whatever
            // text the layout gives it.
            if (intent.hasExtra(EXTRA_TIME_REQUIREMENT))
            {
                timeText.setText(intent.getStringExtra(EXTRA_TIME_REQUIREMENT));
            }

            if (intent.hasExtra(EXTRA_SHOOT_REQUIREMENT))
            {
                shootText.setText(intent.getStringExtra(EXTRA_SHOOT_REQUIREMENT));
            }

            if (intent.hasExtra(EXTRA_NAME_REQUIREMENT))
            {
                nameText.setText(intent.getStringExtra(EXTRA_NAME_REQUIREMENT));
            }

            if (intent.hasExtra(EXTRA_COUNT_REQUIREMENT))
            {
                countText.setText(intent.getStringExtra(EXTRA_COUNT_REQUIREMENT));
            }
        }
    }
}
