/*
 * Builds a centred message dialog with one or more buttons through the nested Build class. build
 * picks a layout by button count, fills in default colours when none or the wrong number were
 * given, and returns an anonymous subclass whose abstract getters read the builder's fields. When
 * the dialog is created, onCreate sets that layout, sizes the window to three quarters of the
 * screen width and calls initView to bind the title, message, optional warning icon and buttons. A
 * button click reports its zero-based index to the listener, found as the clicked view's id minus
 * R.id.tv_id1.
 */
package com.jalvivia.linaction.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.linaction.R;
import com.jalvivia.linaction.utils.ScreenUtil;

public abstract class ProductDialog extends Dialog implements View.OnClickListener {

    private ProductDialogListener mProductDialogListener;
    /**
     * Button views in the order of getButtons, filled by initView.
     */
    TextView[] mTextViews;
    /**
     * Private, so only subclasses declared inside this class, such as the one Build returns, can
     * be created.
     */
    private ProductDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams wl = window.getAttributes();
        // For example, a 1080-pixel-wide screen gives 810 pixels, truncated to int.
        wl.width  = (int) (ScreenUtil.getScreenWidth(getContext()) * 0.75);
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
        // A transparent window background lets only the layout's own drawing show.
        window.setBackgroundDrawableResource(R.color.transparency);
        // Runs after setContentView so that findViewById can find the layout's views.
        initView();
    }

    public void setProductDialogListener(ProductDialogListener mProductDialogListener) {
        this.mProductDialogListener = mProductDialogListener;
    }

    private void initView() {
        String[] btnTxts = getButtons();
        mTextViews = new TextView[btnTxts.length];
        for(int i = 0; i < btnTxts.length; i++){
            // Requires the button views to have consecutive ids starting at tv_id1; button 2 (i =
            // 1) is looked up as tv_id1 + 1.
            mTextViews[i] = findViewById(R.id.tv_id1 + i);
            mTextViews[i].setText(btnTxts[i]);
            // Indexing is within bounds when the colour array is at least as long as the button
            // array, which build ensures.
            mTextViews[i].setTextColor(getButtonColors()[i]);
            mTextViews[i].setOnClickListener(this::onClick);
        }
        TextView tvTitle = findViewById(R.id.tv_tips);
        // A null or empty title hides the title view instead of showing a blank line.
        if(TextUtils.isEmpty(getTitle())){
            tvTitle.setVisibility(View.GONE);
        }else {
            tvTitle.setText(getTitle());
        }
        TextView tvMsg = findViewById(R.id.tv_message);
        tvMsg.setText(getMsg());
        if(isShowWarningIcon()){
            ImageView imageView = findViewById(R.id.iv_icon);
            // The null check lets layouts without iv_icon still show the dialog.
            if(imageView != null){
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks do nothing; onClick never dismisses the dialog itself.
        if(mProductDialogListener == null){
            return;
        }
        // Turns the view id back into an index; a view with id tv_id1 + 1 reports 1.
        mProductDialogListener.onButtonClick(v.getId() - R.id.tv_id1);
    }

    protected abstract int getLayoutId();
    protected abstract String getTitle();
    protected abstract String getMsg();
    protected abstract String[] getButtons();
    protected abstract int[] getButtonColors();
    protected abstract boolean isShowWarningIcon();

    public interface ProductDialogListener{
        void onButtonClick(int index);
    }

    /**
     * Each setter stores one value and returns this, so calls can be chained before build.
     */
    public static class Build{
        private String[] buttons;
        private int layoutId;
        private String title;
        private String msg;
        private int[] buttonColors;
        private boolean isShowWarningIcon;
        private Context mContext;

        public Build buttons(String[] buttons) {
            this.buttons = buttons;
            return this;
        }

        public Build buttonColors(int[] buttonColors) {
            this.buttonColors = buttonColors;
            return this;
        }

        public Build title(String title){
            this.title = title;
            return this;
        }

        public Build msg(String msg){
            this.msg = msg;
            return this;
        }

        public Build showWarningIcon(boolean isShowWarningIcon){
            this.isShowWarningIcon = isShowWarningIcon;
            return this;
        }

        /**
         * buttons must be set before this runs. One button gives dialog_tips_1 and two give
         * dialog_tips_2; any other count leaves layoutId unchanged, which is 0 on a new builder.
         */
        public ProductDialog build(Context context){
            // Stored before initColors, which reads colour resources through it.
            this.mContext = context;
            if(buttons.length == 1){
                layoutId = R.layout.dialog_tips_1;
            }else if(buttons.length == 2){
                layoutId = R.layout.dialog_tips_2;
            }

            // Given colours are kept only when their count matches the buttons; two buttons with
            // three colours get the defaults.
            if(buttonColors != null && buttonColors.length == buttons.length){

            }else {
                initColors();
            }

            // The getters read the builder's fields on each call, so changing the builder before
            // the dialog is created changes what it shows.
            return new ProductDialog(mContext) {
                @Override
                protected int getLayoutId() {
                    return layoutId;
                }

                @Override
                protected String getTitle() {
                    return title;
                }

                @Override
                protected String getMsg() {
                    return msg;
                }

                @Override
                protected String[] getButtons() {
                    return buttons;
                }

                @Override
                protected int[] getButtonColors() {
                    return buttonColors;
                }

                @Override
                protected boolean isShowWarningIcon() {
                    return isShowWarningIcon;
                }
            };
        }

        /**
         * One button gets the default colour, two get default then error, and any other count gets
         * the default colour for each button.
         */
        private void initColors(){
            if(buttons.length == 1){
                buttonColors = new int[]{mContext.getResources().getColor(R.color.color_text_default)};
            }else if(buttons.length == 2){
                buttonColors = new int[]{mContext.getResources().getColor(R.color.color_text_default), mContext.getResources().getColor(R.color.color_text_error)};
            }else {
                buttonColors = new int[buttons.length];
                for(int i = 0; i < buttonColors.length; i++){
                    buttonColors[i] = mContext.getResources().getColor(R.color.color_text_default);
                }
            }
        }

    }

}
