/*
 * Backs a RecyclerView list of BtItemBean entries, one row per Bluetooth device. Each row shows
 * the address and name, a status label chosen from the bean's integer state, and an icon chosen
 * from the device's major class. Row taps go to the registered ItemClickListener, and binding a
 * row in state 4 or 5 also calls its connectDevice or disconnectDevice. The mutators change the
 * backing list, and all but remove then request a full refresh with notifyDataSetChanged.
 */
package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrator.autotest.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.MyViewHolder> {



    private ItemClickListener mItemClickListener;
    /**
     * Owned by the adapter; getData returns this same list, so changes made through it reach the
     * screen only on the next notify call.
     */
    private List<BtItemBean> datas = new ArrayList<>();

    public void addData(BtItemBean data) {
        datas.add(data);
        notifyDataSetChanged();
    }

    /**
     * Inserts at the given index; valid indexes run from 0 to size, and anything else makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public void add(int postion, BtItemBean data) {
        datas.add(postion, data);
        notifyDataSetChanged();
    }


    /**
     * The parameter shadows the field, so this.datas is the adapter's list and datas is the
     * incoming one.
     */
    public void addDataALL(List<BtItemBean> datas) {
        this.datas.addAll(datas);
        notifyDataSetChanged();
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    public List<BtItemBean> getData() {
        return datas;
    }
    /**
     * Removes the first element equal to data by equals, and does nothing if none matches.
     */
    public void remove(Object data){
        datas.remove(data);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_bluetooth, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final BtItemBean btItemBean = datas.get(position);
        BluetoothDevice bluetoothDevice = btItemBean.getBluetoothDevice();
        holder.txt_wifi_name.setText(bluetoothDevice.getAddress()+"    "+bluetoothDevice.getName());
        // Codes 0 and -1 clear the label. Any code not listed leaves whatever text the recycled
        // holder last showed.
        switch (btItemBean.getState()) {
            case 1:
                holder.txt_link_tips.setText("配对中");
                break;
            case 2:
                holder.txt_link_tips.setText("已配对");
                break;
            case 0:
                holder.txt_link_tips.setText("");
                break;
            case 3:
                holder.txt_link_tips.setText("连接中");
                break;
            // Runs on every bind of a row in state 4, not only on a state change, so a
            // notifyDataSetChanged that rebinds a visible connected row calls connectDevice again.
            case 4:
                holder.txt_link_tips.setText("已连接");
                if (mItemClickListener != null) {
                    mItemClickListener.connectDevice(btItemBean);
                }
                break;
            // Like state 4, this calls disconnectDevice each time a row in state 5 is bound.
            case 5:
                holder.txt_link_tips.setText("断开中");
                if (mItemClickListener != null) {
                    mItemClickListener.disconnectDevice(btItemBean);
                }
                break;
            case 6:
                holder.txt_link_tips.setText("已保存");
                break;
            case -1:
                holder.txt_link_tips.setText("");
                break;
        }
        // Only AUDIO_VIDEO, COMPUTER and PHONE get distinct icons; the listed others share the
        // generic one, and an unlisted class keeps the recycled holder's previous image.
        switch (bluetoothDevice.getBluetoothClass().getMajorDeviceClass()) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                holder.img_signal.setImageResource(R.mipmap.icon_headset);
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                holder.img_signal.setImageResource(R.mipmap.icon_computer);
                break;
            case BluetoothClass.Device.Major.PHONE:
                holder.img_signal.setImageResource(R.mipmap.icon_phone);
                break;
            case BluetoothClass.Device.Major.IMAGING:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            case BluetoothClass.Device.Major.HEALTH:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            case BluetoothClass.Device.Major.MISC:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            case BluetoothClass.Device.Major.TOY:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                holder.img_signal.setImageResource(R.mipmap.icon_bluetooth);
                break;
            default:
                break;
        }
        // A new listener is set per bind so it captures this row's bean; mItemClickListener is
        // read at click time, so a listener set later still applies.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClickListener(btItemBean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Guards against a null list, which the field initializer alone never leaves.
        return datas == null ? 0 : datas.size();
    }

    /**
     * Looks up the row's child views once per holder so binding does not search the view tree
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView img_signal;
        private TextView txt_wifi_name;
        private TextView txt_link_tips;
        private View layout;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            img_signal = itemView.findViewById(R.id.img_signal);
            txt_wifi_name = itemView.findViewById(R.id.txt_wifi_name);
            txt_link_tips = itemView.findViewById(R.id.txt_link_tips);
            layout = itemView.findViewById(R.id.layout);
        }
    }


    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Implemented by the screen using this adapter: one method for row taps and two for the state
     * 4 and 5 bind events.
     */
    public interface ItemClickListener {
        void onItemClickListener(BtItemBean BtItemBean);

        void connectDevice(BtItemBean BtItemBean);

        void disconnectDevice(BtItemBean BtItemBean);
    }
}
