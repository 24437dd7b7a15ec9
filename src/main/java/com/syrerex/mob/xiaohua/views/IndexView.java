/*
 * Connects the category buttons found in the given layout to one shared click listener. Each
 * button's tag is its 1-based position in BTN_IDS, and a click passes that number and the button's
 * label to the callback, if one has been set.
 */
package com.syrerex.mob.xiaohua.views;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.syrerex.mob.xiaohua.MainActivity;
import com.syrerex.mob.xiaohua.R;

/**
 * 分类首页：七个分类按钮，点击时回调分类 ID（test.sql 中的 typeid）和按钮上的名称
 */
public class IndexView implements View.OnClickListener {

    private static final int[] BTN_IDS = new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};

    private IndexCallback callback;

    public interface IndexCallback {
        void clickBtn(int typeId, String name);
    }

    public IndexView(MainActivity context, RelativeLayout indexLayout) {
        for (int i = 0; i < BTN_IDS.length; i++) {
            View btn = indexLayout.findViewById(BTN_IDS[i]);
            // Index 0 becomes tag 1, so the first button reports 1 and the seventh reports 7.
            btn.setTag(i + 1);
            btn.setOnClickListener(this);
        }
    }

    public IndexView setCallback(IndexCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            // The cast to Button assumes each listed view is a Button; the tag is the Integer set
            // in the constructor.
            callback.clickBtn((Integer) v.getTag(), ((Button) v).getText().toString());
        }
    }
}
