/*
 * Shows a dialog that lists fan start conditions, either temperature or volume thresholds, and
 * reports the row the user taps. The constructor only stores the arguments; onCreate picks the
 * layout, grid span and window width, builds the adapter, and then calls initData. initData fills
 * dataList from a string array resource and preselects the row matching the stored fanType. The
 * inner adapter reads that same dataList by position. A tap is passed to the caller's listener and
 * moves the highlight, but it does not close the dialog.
 */
package com.tw.lorverio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FanStartConditionDialog extends Dialog {

    private static final String TAG = "FanStartConditionDialog";

    /**
     * These are the two conditionType values. A temperature list uses two columns and stored
     * values 6 to 14; a volume list uses one column and values 1 to 5.
     */
    public static final int FAN_TYPE_TEMP = 1;

    public static final int FAN_TYPE_VOLUME = 2;

    private TextView tv_title;
    private ImageView iv_title;
    private ImageView iv_close;
    private RecyclerView rv_condition;
    private Context mContext;

    private int conditionType;// 是通过音量控制还是通过温度控制 音量2温度1

    private FanConditionAdapter adapter;

    private OnItemClickListener onItemClickListener;

    /**
     * Each row sits at the same index as its adapter position, so the adapter can look rows up by
     * position alone.
     */
    private List<FanStartCondition> dataList = new ArrayList<>();

    /**
     * 判断input输入的音量/温度 是否切换风扇模式
     */
    private int fanType = -1;

    /**
     * The conditionType argument picks the list type and should be FAN_TYPE_TEMP or
     * FAN_TYPE_VOLUME. The window theme is always FanTypeAlertDialog. fanType is the currently
     * stored value, used only to preselect a row.
     */
    public FanStartConditionDialog(Context context, int conditionType,int fanType,OnItemClickListener onItemClickListener) {
        super(context, R.style.FanTypeAlertDialog);
        mContext = context;
        this.conditionType = conditionType;
        this.fanType =fanType;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View view;
        Log.e("dev_one","==:"+(conditionType==FAN_TYPE_VOLUME));
        // Any conditionType other than FAN_TYPE_VOLUME falls through to the temperature layout.
        if (conditionType == FAN_TYPE_VOLUME) {
            view = mInflater.inflate(R.layout.layout_volume_list_dialog, null, false);
        } else {
            view = mInflater.inflate(R.layout.layout_temp_list_dialog, null, false);
        }
        setContentView(view);

        tv_title = findViewById(R.id.tv_title);
        iv_title = findViewById(R.id.iv_title);
        rv_condition = findViewById(R.id.rv_condition);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Temperature rows are laid out two per line; the volume list drops to one column.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext,2);
        if(conditionType==FAN_TYPE_VOLUME){
            layoutManager.setSpanCount(1);
        }
        rv_condition.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // This wrapper lets the adapter always have a listener even if the caller passed null; the
        // null check happens here instead.
        adapter = new FanConditionAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(FanStartCondition fanStartCondition) {
                if(onItemClickListener!=null){
                    onItemClickListener.onItemClick(fanStartCondition);
                }
            }
        });
        Log.d(TAG, "onCreate: ");
        rv_condition.setAdapter(adapter);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            if (conditionType == FAN_TYPE_VOLUME) {
                // The system version string decides the width: when it contains "DoFunV6", the
                // _port width dimensions are used.
                if (MainActivity.getSystemVersion().contains("DoFunV6")) {
                    lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_width_port);
                } else {
                    lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_width);
                }
            } else {
                if (MainActivity.getSystemVersion().contains("DoFunV6")) {
                    lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_width2_port);
                } else {
                    lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_width2);
                }
            }
            // Only the width is fixed, so the height follows however many rows the list holds.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
            // A transparent window background leaves the inflated layout as the only visible
            // backdrop.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // This must run after the adapter exists, because initData calls adapter.setSelectPos.
        initData();
    }

    /**
     * Builds one FanStartCondition per array entry and then marks the row for the current fanType;
     * it appends to dataList without clearing it first.
     */
    private void initData() {
        String[] data = null;
        if (conditionType == FAN_TYPE_TEMP) {
            data = mContext.getResources().getStringArray(R.array.fan_start_temp_arrays);
        } else {
            data = mContext.getResources().getStringArray(R.array.fan_start_volume_arrays);
        }
        // Each row stores an offset index as its value. Temperature row 0 gets 6 and row 8 gets
        // 14; volume row 0 gets 1 and row 4 gets 5.
        for (int i = 0;i < data.length ; i++) {
            if(conditionType == FAN_TYPE_TEMP){
                dataList.add(new FanStartCondition(conditionType,(i+6), R.drawable.lev_fan_condition_indicate, data[i]));
            }else{
                dataList.add(new FanStartCondition(conditionType,(i+1), R.drawable.lev_fan_condition_indicate, data[i]));
            }
        }

        // A row is preselected only when fanType falls inside the value range of the list being
        // shown, so a temperature value never highlights a volume row.
        if(conditionType == FAN_TYPE_VOLUME){
            if(fanType>0&&fanType<6){//音量值
                adapter.setSelectPos(fanType2Position());//fan类型储存在项目的值跟适配器的值差1
            }
        }else{
            if(fanType>=6&&fanType<=14){//温度值
                adapter.setSelectPos(fanType2Position());
            }
        }

        // setSelectPos does not refresh on its own, so this redraw shows both the new rows and the
        // preselected highlight.
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps a stored value back to its row index by undoing the offset used in initData. For
     * example, fanType 8 gives 8 - 6 = 2, which is the temperature row built with value 2 + 6.
     */
    private int fanType2Position() {
        switch(fanType){
            case 0:
            case 15:
                return -1;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return fanType-1;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return fanType-6;
        }

        // Values outside 1 to 14, including 0 and 15, give -1, which means no row is selected.
        return -1;
    }

    public interface OnItemClickListener{
        void onItemClick(FanStartCondition condition);
    }

    /**
     * A row's data. fanType is the value handed back to the caller when the row is tapped.
     */
    public class FanStartCondition{
        int conditionType;//是通过音量控制还是通过温度控制 音量2温度1
        int fanType =0;//风扇模式
        int resId;
        String text;

        public FanStartCondition(int conditionType,int fanType,int resId, String text) {
            this.conditionType =conditionType;
            this.fanType =fanType;
            this.resId = resId;
            this.text = text;
        }
    }

    public class FanConditionAdapter extends RecyclerView.Adapter<FanConditionAdapter.ConditionViewHolder>{
        private static final String TAG = "FanConditionAdapter";
       private Context mContext;
       private OnItemClickListener onItemClickListener;

       /**
        * -1 means no row is highlighted; otherwise it holds the adapter position of the marked
        * row.
        */
       private int selectPos =-1;

       public FanConditionAdapter(Context context,OnItemClickListener listener){
           this.mContext = context;
           this.onItemClickListener = listener;
       }

        @Override
        public ConditionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Log.d(TAG, "onCreateViewHolder: ");
            return new ConditionViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_condition_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ConditionViewHolder holder, final int i) {
            holder.tv_condition.setText(dataList.get(i).text);
            holder.iv_condition.setImageResource(dataList.get(i).resId);

            // The image's drawable level marks the selection: 1 for the selected row and 0 for
            // every other row.
            if(selectPos == i){
                holder.iv_condition.getDrawable().setLevel(1);
            }else {
                holder.iv_condition.getDrawable().setLevel(0);
            }

            // The position i is captured when the row is bound. After reporting the row, the full
            // refresh rebinds every row, which clears the level on the old selection.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickListener!=null){
                        onItemClickListener.onItemClick(dataList.get(i));
                        selectPos = i;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Only stores the position. The caller must call notifyDataSetChanged for it to appear.
         */
        public void setSelectPos(int pos){
            selectPos =pos;
        }

        class ConditionViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_condition;
            private ImageView iv_condition;

            ConditionViewHolder(View itemView) {
                super(itemView);
                tv_condition = itemView.findViewById(R.id.tv_condition);
                iv_condition = itemView.findViewById(R.id.iv_condition);
            }
        }
    }
}
