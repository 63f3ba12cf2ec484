/*
 * Empty-state view inflating its layout with an image and a button. Constructor arguments override
 * the layout's picture, button text and click listener. A resId of 0 or a null text or listener
 * keeps what the layout defines.
 */
package com.jalvivia.base_mvp.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvivia.base_mvp.R;
import com.jalvivia.linaction.utils.AppLog;

public class EmptyView extends RelativeLayout {
    private ImageView mIvPicture;
    private Button    mBrReset;

    public EmptyView(Context context , int resId,String text,View.OnClickListener listener) {
        super(context);
        this.resId=resId;
        this.text=text;
        this.listener=listener;
        initView();
    }
    /**
     * Field initialisers run before the constructor body, so the values assigned in the
     * constructor are not reset to these defaults.
     */
    private  int  resId=0;
    private  String  text=null;
    private View.OnClickListener listener=null;
    /**
     * 初始化View
     */
    private void initView(){
        inflate(getContext(), R.layout.view_empty, this);
        mIvPicture=findViewById(R.id.iv_picture);
        mBrReset=findViewById(R.id.br_reset);
        initData();
    }

    private void initData() {
        if (resId!=0){
            mIvPicture.setImageResource(resId);
        }
        if (text!=null){
            mBrReset.setText(text);
        }
        if (listener!=null){
            mBrReset.setOnClickListener(listener);
        }
        AppLog.log("=========="+(listener==null));
    }
}
