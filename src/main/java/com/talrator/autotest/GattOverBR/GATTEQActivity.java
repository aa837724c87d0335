/*
 * Connects to a device whose MAC was saved under SEL_BT_MAC, reads its equalizer presets over GATT
 * and lets the user change the current preset's gains with one seek bar per gain. Setup runs
 * through the callback in a fixed order: connect, discover services, pick a service holding both a
 * write and a notify characteristic, enable notifications, then, once the descriptor write
 * completes, request a larger MTU and send the preset query. The notification handler splits the
 * preset reply into a current record and a default record, and the gain list eqitemInfos drives
 * the seek bars. Moving a bar or pressing the button rebuilds the current record with the list's
 * gains and writes it without response; a notification holding a fixed pattern marks the set as
 * done. Writes run on new threads, and view changes are posted with runOnUiThread.
 */
package com.talrator.autotest.GattOverBR;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;
import com.talrator.autotest.View.RulerSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class GATTEQActivity extends BaseActivity {

	private static final String TAG = "btvalidator...";
	/**
	 * The single open client; requestConnect closes any earlier one before connecting, and the
	 * disconnect and error paths set it to null.
	 */
	private BluetoothGatt bluetoothGatt;
	private EditText btAddressET, ResultTV;
	private Button btEQBtn;
	private SharedPreferences sharedPreferences;
	/**
	 * Timestamp pattern for the status lines written to operationLogTV.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Set in onServicesDiscovered from the primary UUID or its alternate; the button writes only
	 * when this and notifyCharacteristic are both non-null.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private EditText gattStatusTV;
	private EditText operationLogTV;
	private BluetoothAdapter mBtAdapter;
	private BluetoothManager bluetoothManager;
	private ListView eqList;
    private EQListAdapter eqListAdapter;
    /**
     * Last progress reported by any seek bar; getProgress snaps this shared value rather than the
     * bar it is given.
     */
    private int onProgressChangedValue = 0;
    /**
     * True only for the button's write: setEQ then loads the default record's gains before
     * sending, and clears the flag.
     */
    private boolean setDefalutEQ = false;
    /**
     * Hex id byte from the reply; the record starting with it becomes Current_EQ.
     */
    private String Current_EQ_ID;
    /**
     * Hex text of the last record in the reply whose id differs from Current_EQ_ID; null until
     * such a record arrives.
     */
    private String Defalut_EQ;
    /**
     * Hex text of the current record: id byte, parameter count byte, one more byte, then two bytes
     * per parameter with the gain in the second.
     */
    private String Current_EQ = "";
    private int EQ_Parameter_count = 0;
	/**
	 * Gain range per side from the reply; bar positions use steps of 100/(2*scope), so it must be
	 * positive before any bar is drawn.
	 */
	private int EQ_parameter_scope = 0;

    private static class EQViewHolder {
        TextView itemName;
        RulerSeekBar seekBar;
    }
	
	 
	    @Override
	    protected void setAcktionBar(ActionBar actionBar) {
	    	super.setAcktionBar(actionBar);
	    	TextView textView = actionBar.getCustomView().findViewById(R.id.actionbar_title);
	    	textView.setText("EQ");
	    }

		/**
		 * Gains of the current record as two-digit lowercase hex strings, one per parameter in
		 * record order; the adapter shows them and setEQ copies them into the outgoing record.
		 */
		private ArrayList<String> eqitemInfos = new ArrayList<String>();

		/**
		 * Posts the change to the UI thread, so GATT callbacks and worker threads can call it.
		 */
		private void setButtonStatus(final boolean enable) {
				 
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btEQBtn.setEnabled(enable);
					}
				});
			  
	    }
		
		/**
		 * The outcome arrives in onMtuChanged.
		 */
		public void requestMTU(int mtu) {
	        if (bluetoothGatt != null) {
	            // Asked once: a refused request cannot succeed while this callback thread waits.
	            bluetoothGatt.requestMtu(mtu);
	        }
	    }
	    /**
	     * Sends the four-byte query aa 6c 01 00 on a new thread; the reply arrives as an aa6d
	     * notification. writeCharacteristic is used unchecked, so this must run only after
	     * discovery has set it.
	     */
	    private void getEQ() {
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	byte[] send_Data1 = new byte[] { (byte) 0xaa, (byte) 0x6c, (byte) 0x01, (byte) 0x00 };
	            	LogUtils.e("send data = " + encodeHexStr(send_Data1));
	            	writeCharacteristic.setValue(send_Data1);
	            	writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		             bluetoothGatt.writeCharacteristic(writeCharacteristic);
	     
	            }
	        }).start();
	    }

	    /**
	     * Builds a set command from Current_EQ and writes it on a new thread: aa 6e, a length
	     * byte, then the record bytes with each gain replaced from eqitemInfos.
	     */
	    private void setEQ() {
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	// Length is 2 bytes plus 2 per parameter, turned into decimal digits and then
	            	// read as hex: 3 parameters give 8 and byte 0x08, 5 parameters give 12 and
	            	// byte 0x12.
	            	int eq_hex_data = EQ_Parameter_count * 2 +2;
	            	// A reply without a default record leaves the current gains as they are.
	            	if(setDefalutEQ && Defalut_EQ != null) {
	            		LogUtils.e("setDefalutEQ---");
	            		for(int i=0;i<eqitemInfos.size();i++) {
	            			// Gain i sits at hex characters 6+4i to 8+4i of a record, the second
	            			// byte of parameter i's pair; for i = 1 that is characters 10 to 12.
	            			String temp = Defalut_EQ.substring((6+4*(i)), (8+4*(i)));
	            			eqitemInfos.set(i, temp);
	            		}
	            		
	            	}
	            	// Cleared on every call, so a later seek bar write sends the edited gains
	            	// rather than the default ones.
	            	setDefalutEQ = false;
	            	LogUtils.e("Current_EQ---"+Current_EQ);
	            	byte[] send_Data_Temp = Constants.hexTobytes(Current_EQ);
	            	byte[] send_Data = new byte[send_Data_Temp.length + 3];
	            	send_Data[0] = (byte) 0xaa;
	            	send_Data[1] = (byte) 0x6e;
	            	send_Data[2] = (byte) Integer.parseInt(String.valueOf(eq_hex_data), 16);
	            	  
	 				// Copies the record into positions 3 onward, leaving the three header bytes in
	 				// place.
	 				for (int i = 0; i < send_Data.length; i++) {
	 					if (i >= 3)
	 						send_Data[i] = send_Data_Temp[i-3];

	 				}
	            	for(int i=0;i<eqitemInfos.size();i++) {
	            		// Record byte 3+2i lands at index 6+2i after the header, so gain 0 goes to
	            		// index 6. Current_EQ itself keeps the device's gains; only the outgoing
	            		// bytes carry the edits.
	            		send_Data[i*2+5+1] = (byte) Integer.parseInt(eqitemInfos.get(i),16);
	            	}
	            	LogUtils.e("setEQ send data2 -- "+encodeHexStr(send_Data));
	            	 
	            	// Null after a disconnect or error, in which case nothing is written.
	            	if (writeCharacteristic != null) {
	     				writeCharacteristic.setValue(send_Data);
	     				writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	     				bluetoothGatt.writeCharacteristic(writeCharacteristic);
	     			}

	            }
	        }).start();
	    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.e("onCreate---"+Integer.parseInt("12",16));
		setContentView(R.layout.activity_eq);
		// Holds the MAC stored under SEL_BT_MAC, which initData reads.
		sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
		// Views and the adapter must exist before initData starts a connection whose callbacks
		// touch them.
		initView();
		initListener();
		initData();
	}
	/**
	 * Rebuilds the gain list from Current_EQ; called on the GATT callback thread after a reply is
	 * parsed.
	 */
	private void initEQView() {

		// Skips until a reply has stored a current record.
		if (Current_EQ=="") return;

					LogUtils.e("currentEQ---" + Current_EQ);
					// Parameter count is record byte 1 (hex characters 2 to 4); with 03 the list
					// gets three gains.
					EQ_Parameter_count =Integer.parseInt(Current_EQ.substring(2,4),16);
					final String record = Current_EQ;
					// The list's data is changed and refreshed on the UI thread because this runs
					// from the GATT callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							eqListAdapter.clear();
							for (int i=0;i<EQ_Parameter_count;i++) {
								eqListAdapter.addItem(record.substring(6 + i * 4, 8 + i * 4));
							}
							LogUtils.e("EQ_Parameter_count--" + EQ_Parameter_count+"--eqitemInfos"+eqitemInfos);
							eqListAdapter.notifyDataSetChanged();
						}
					});


	}

	private void initView() {
		btAddressET = findViewById(R.id.bt_address_id);
		ResultTV = findViewById(R.id.stereo_result_id);
		gattStatusTV = findViewById(R.id.gatt_status_id);
		operationLogTV = findViewById(R.id.stereo_operation_log_id);
		btEQBtn = findViewById(R.id.get_eq_id);
		eqList = findViewById(R.id.list_eq_id);
		eqListAdapter = new EQListAdapter();
		eqList.setAdapter(eqListAdapter);
		 
		// Stays disabled until the notify descriptor write completes in onDescriptorWrite.
		setButtonStatus(false);
	}

	private void initListener() {
		btEQBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks only the address text box, not whether a connection exists.
				if (TextUtils.isEmpty(btAddressET.getText())) {
					ResultTV.setText("MAC 地址不能为空");
					return;
				}

				// The button loads the default record's gains into the list and sends them;
				// without both characteristics it only shows a toast.
				if (notifyCharacteristic != null && writeCharacteristic != null) {
					setDefalutEQ = true;
					setEQ();

				} else
					Toast.makeText(GATTEQActivity.this, "特征值为空", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A connection starts only when a saved MAC exists; the adapter fetched here is used by
	 * requestConnect.
	 */
	private void initData() {
		btAddressET.setText(sharedPreferences.getString("SEL_BT_MAC", ""));
		if (TextUtils.isEmpty(btAddressET.getText().toString())) {
			gattStatusTV.setText("请先连接设备");
			return;
		}
		//// get BluetoothAdapter

		bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBtAdapter = bluetoothManager.getAdapter();
		requestConnect(btAddressET.getText().toString());
	}
	/**
	 * Two lowercase hex digits per byte, high nibble first, so byte 0xAA becomes "aa" and n bytes
	 * give 2n characters. The aa6d and pattern checks in onCharacteristicChanged compare against
	 * this lowercase form. A null array throws.
	 */
	private String encodeHexStr(byte[] data) {
		char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		final int l = data.length;
		final char[] out = new char[l << 1];
		// two characters form the hex value
		for (int i = 0, j = 0; i < l; i++) {
			// Masking with 0xF0 before the shift drops sign extension, so negative bytes still
			// index 0 to 15.
			out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS_LOWER[0x0F & data[i]];
		}
		return new String(out);
	}

	/**
	 * Callbacks arrive off the UI thread, so every view change is posted with runOnUiThread.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
			LogUtils.e("onConnectionStateChange---");
			super.onConnectionStateChange(gatt, status, newState);
			// Any non-success status takes the else branch, whatever newState is.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					runOnUiThread(new Runnable( ) {
						@Override
						public void run() {
							gattStatusTV.setText("已连接成功");
							operationLogTV.setText(format.format(System.currentTimeMillis()) + "   connected !!!");
							LogUtils.saveLog(GATTEQActivity.this, true, true, System.currentTimeMillis(),
									" connected !!!");
						}
					});
					// start discovering services; a refused request is reported as a failed discovery
					if (!gatt.discoverServices()) onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gattStatusTV.setText("已断开成功");
							operationLogTV.setText(format.format(System.currentTimeMillis()) + "  disconnected !");
							LogUtils.saveLog(GATTEQActivity.this, true, false, System.currentTimeMillis(),
									"disconnected !");
							// Closes the gatt passed to the callback, because the field is cleared
							// right after this is posted.
							gatt.close();
						}
					});

					// Clearing both characteristics makes the button's check fail until a new
					// discovery.
					bluetoothGatt = null;
					notifyCharacteristic = null;
					writeCharacteristic = null;
					setButtonStatus(false);
				}
			} else {
				bluetoothGatt = null;
				notifyCharacteristic = null;
				writeCharacteristic = null;
				setButtonStatus(false);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gatt.close();
						gattStatusTV.setText("1错误码：" + status);
						operationLogTV.setText(format.format(System.currentTimeMillis()) + "  gatt error,status code:"
								+ status);
						LogUtils.saveLog(GATTEQActivity.this, true, false, System.currentTimeMillis(),
								"gatt error,status code:" + status);
					}
				});

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			LogUtils.e("onServicesDiscovered---");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Stays null when no service holds both kinds of characteristic.
				UUID myuuid = null;
				for (BluetoothGattService tempservice : gatt.getServices()) {
					boolean hasWrite = false, hasNotify = false;
					for (BluetoothGattCharacteristic characteristic : tempservice.getCharacteristics()) {
						if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID) || characteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_WORKAROUND)) {
							hasWrite = true;
						}
						if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID) || characteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND)) {
							hasNotify = true;
						}
					}
					// The service search stops at the first service that itself holds both a write
					// and a notify characteristic (primary or alternate UUIDs).
					if (hasWrite && hasNotify) {
						LogUtils.e("myservice-----------------" + tempservice.getUuid());
						myuuid = UUID.fromString(tempservice.getUuid().toString());
						break;
					}
				}
				BluetoothGattService service = gatt.getService(myuuid);
				if (service != null) {
					LogUtils.e("service != null");
					// The primary write UUID is tried before the alternate, within the chosen
					// service.
					writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);
					if (writeCharacteristic == null)
						writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_WORKAROUND);
					if (writeCharacteristic == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gattStatusTV.setText("writeCharac is null");
								operationLogTV.setText(
										format.format(System.currentTimeMillis()) + "  writeCharac is null");
								LogUtils.saveLog(GATTEQActivity.this, true, false, System.currentTimeMillis(),
										"writeCharac is null");
							}
						});
						gatt.close();
						return;
					}

					notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
					if (notifyCharacteristic == null)
						notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND);
					if (notifyCharacteristic != null) {
						// Notifications are enabled locally first; the device sends them only once
						// the config descriptor is written.
						gatt.setCharacteristicNotification(notifyCharacteristic, true);
						BluetoothGattDescriptor descriptor = notifyCharacteristic
								.getDescriptor(Constants.DESCRIPTOR_CONFIG);
						if (descriptor != null) {
							// Repeats setValue until it returns true.
							while (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
							}
							// Its completion in onDescriptorWrite enables the button and sends the
							// first query, so the rest of setup waits on this write.
							gatt.writeDescriptor(descriptor);

						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									gattStatusTV.setText("descriptor is null");
									operationLogTV.setText(
											format.format(System.currentTimeMillis()) + "  descriptor is null");
									LogUtils.saveLog(GATTEQActivity.this, true, false, System.currentTimeMillis(),
											"descriptor is null");
								}
							});
							gatt.close();
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gattStatusTV.setText("notifychara is null");
								operationLogTV
										.setText(format.format(System.currentTimeMillis()) + "  notifychara is null");
								LogUtils.saveLog(GATTEQActivity.this, true, false, System.currentTimeMillis(),
										"notifychara is null");
							}
						});
						gatt.close();
					}
				} else {
					gatt.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gattStatusTV.setText("service is null");
							operationLogTV.setText(format.format(System.currentTimeMillis()) + "  service is null");
							LogUtils.saveLog(GATTEQActivity.this, true, false, System.currentTimeMillis(),
									"service is null");
						}
					});
				}
			} else {
				gatt.close();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gattStatusTV.setText("service discovery failed");
						operationLogTV
								.setText(format.format(System.currentTimeMillis()) + "  service discovery failed");
						LogUtils.saveLog(GATTEQActivity.this, true, false, System.currentTimeMillis(),
								"service discovery failed");
					}
				});
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			LogUtils.e("onCharacteristicRead---");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			Log.e(TAG, "onCharacteristicChanged");
			// Only notifications from the primary or alternate notify UUID are parsed.
			if (Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid()) || Constants.CHARACTERISTIC_NOTIFY_WORKAROUND.equals(characteristic.getUuid())) {
				final byte[] messages = characteristic.getValue();
				String resultString = encodeHexStr(messages);

				Log.e(TAG, "receive data = " + resultString);
					// A preset reply must be longer than 14 hex characters so that the count byte
					// at characters 12 to 14 exists.
					if (resultString != null && resultString.startsWith("aa6d") && resultString.length() > 14) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ResultTV.setText("获取EQ成功!");
								eqListAdapter.notifyDataSetChanged();
							}
						});
						// Byte 2 counts the bytes after it (scope, id and records); byte 3 is the
						// scope, byte 4 the current id, and byte 6 the count byte of the first
						// record.
						int count = Integer.parseInt(resultString.substring(4, 6), 16);
						EQ_parameter_scope = Integer.parseInt(resultString.substring(6,8), 16);
						Current_EQ_ID = resultString.substring(8,10);
						EQ_Parameter_count =Integer.parseInt(resultString.substring(12,14),16);
						// Records start at byte 5, hex character 10.
						String all_eq = resultString.substring(10,resultString.length());

						// Each record is 2 bytes plus 2 per parameter, and count also covers scope
						// and id, so count 0x12 with 3 parameters gives (18-2)/8 = 2 records. The
						// count must cover at least one record, since zero records would divide by
						// zero below.
						int eq_count = (count - 2) / ( 2 + EQ_Parameter_count * 2 );
						// Record length in hex characters; 32 characters over 2 records gives 16
						// per record.
						int single_eq_len = all_eq.length()/eq_count;
						LogUtils.e("--eqCount--" + eq_count + " Current_EQ_ID--" + Current_EQ_ID+ " single_eq_len--" + single_eq_len);
						for(int i = 0; i<eq_count;i++) {
							String single_eq = all_eq.substring(i*single_eq_len,(i+1)*single_eq_len);
							LogUtils.e("all_eq---"+all_eq+"single_eq---"+single_eq);
							// A record whose first byte equals the id becomes current; any other
							// overwrites Defalut_EQ, so when there are several, the last one wins.
							if (single_eq.startsWith(Current_EQ_ID))
								Current_EQ = single_eq;
							else
								Defalut_EQ = single_eq;

						}
						// Rebuilds the list only after both records are stored.
						initEQView();
				}

				// Checked on every notification, not only when the preset branch misses; either
				// fixed pattern anywhere in the hex text counts as an acknowledged set.
				if (resultString.contains("aa00026e00")||resultString.contains("aa12030044e4")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ResultTV.setText("设置EQ成功!");
							eqListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			final byte[] messages = characteristic.getValue();
			String resultString = encodeHexStr(messages);
		
			// Only logs the written bytes and status; nothing else waits on this callback.
			if(status != BluetoothGatt.GATT_SUCCESS) 
				LogUtils.e("onCharacteristicWrite---GATT_fail--"+resultString);
			else if(status == BluetoothGatt.GATT_SUCCESS) 
				LogUtils.e("onCharacteristicWrite---GATT_SUCCESS--"+resultString);
			
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setButtonStatus(true);
				}
			});
			LogUtils.e("onDescriptorWrite--requestMTU");
			// Asks for MTU 100 and sends the query right away; a successful MTU change sends it
			// again from onMtuChanged, so a second reply may rebuild the list.
			requestMTU(100);
			getEQ();
		}
		
		@Override
	    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
	        super.onMtuChanged(gatt, mtu, status);
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	LogUtils.e("onMtuChanged success MTU = " + mtu );
	        	getEQ();
	        } else {
	        	LogUtils.e("onMtuChanged fail MTU = " + mtu );
	      
	        }
	    }
	};
 
	/**
	 * Called before each new connect so that only one client stays open.
	 */
	private void close() {
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	/**
	 * Returns whether connectGatt produced a client; the connection result arrives later in
	 * onConnectionStateChange.
	 */
	private boolean requestConnect(String btMac) {
		// getRemoteDevice accepts only upper-case addresses, so the saved text is upper-cased
		// first.
		BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(btMac.toUpperCase());
		close();
		// The connectGatt overload that takes a transport exists from API 23, so older releases
		// use the default transport.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			LogUtils.e("requestConnect--");
			bluetoothGatt = btDevice.connectGatt(this, false, mGattCallback);
		} else {
			// GATT over the BR/EDR transport
			Constants.getSdpUuid(btDevice, this);
			bluetoothGatt = btDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
		}
		return bluetoothGatt != null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only disconnect is called here; the disconnected branch of the callback closes the gatt
		// object it receives.
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
		bluetoothGatt = null;
	}
	/**
	 * Adapter over the activity's eqitemInfos, so clear and addItem change the shown data directly
	 * and need notifyDataSetChanged on the UI thread.
	 */
	private class EQListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public EQListAdapter() {
            super();
            mInflator = GATTEQActivity.this.getLayoutInflater();
        }

        public void addItem(String item) {
        	eqitemInfos.add(item);
        }

        public void clear() {
        	eqitemInfos.clear();
        }

        public ArrayList<String> getData(){
            return eqitemInfos;
        }
        @Override
        public int getCount() {
            return eqitemInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return eqitemInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
  
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            EQViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_eq_item, null);
                viewHolder = new EQViewHolder();
                viewHolder.itemName = view.findViewById(R.id.text_name);
                viewHolder.seekBar = view.findViewById(R.id.progressBar_id);
        		view.setTag(viewHolder);            } else {
                viewHolder = (EQViewHolder) view.getTag();
 
            }
 
        	// Set from the scope on every bind; scope 3 gives 5.
        	viewHolder.seekBar.setRulerCount(EQ_parameter_scope*2-1);
        	// Shows the gain byte as a bar position; for example "fe" is 254, offset -2, and
        	// position 18 with scope 3.
        	viewHolder.seekBar.setProgress(valueChangeProgress(Integer.parseInt(eqitemInfos.get(i), 16)));
        	// Only rows 0 to 4 get labels; a later row keeps whatever text its recycled view had.
        	switch (i) {
			case 0:
				viewHolder.itemName.setText("BASS：");
				break;
			case 1:
				viewHolder.itemName.setText("MID：");
				break;
			case 2:
				viewHolder.itemName.setText("TREBLE："); 
				break;
			case 3:
				viewHolder.itemName.setText("TREBLE：+ 1");      
				break;
			case 4:
				viewHolder.itemName.setText("TREBLE：+ 2");  
				break;

			default:
				break;
			}
		
        	// A new listener on each bind ties position i to the row currently shown, even when
        	// the view is recycled.
        	viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override  
                public void onStopTrackingTouch(SeekBar seekBar) {
                	
            	   System.out.println("com.example.screenBrightnessTest.MyActivity.onStopTrackingTouch");  
            	   // Snaps the bar to its tick, stores the matching gain, then sends the current
            	   // record with the edited list.
            	   seekBar.setProgress(getProgress(seekBar));
            	   eqitemInfos.set(i, progressChangeValue(getProgress(seekBar))); 
            	   setDefalutEQ = false;
            	   setEQ();
            	   LogUtils.e("i == "+i+"value--"+getProgress(seekBar)+"---eqitemInfos"+String.valueOf(eqitemInfos));
                }  
                  
                @Override  
                public void onStartTrackingTouch(SeekBar seekBar) {  
                      
                }  
                  
                @Override  
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                	 // Only drags change the result text; setProgress calls from code report
                	 // fromUser as false.
                	 if(fromUser)
                		 ResultTV.setText("正在设置EQ...");
                	// Stored for every change, including the snap in onStopTrackingTouch, so
                	// getProgress reads whichever came last.
                	onProgressChangedValue = progress;   	
                }  
            });
 
            return view;
        }
    }
	/**
	 * Maps a gain byte to a bar position 50 + offset * (100/(2*scope)), reading 253 to 255 as -3
	 * to -1; any unlisted value gives offset 0. With scope 3 the step is 16, so 2 gives 82 and 255
	 * gives 34.
	 */
	private int valueChangeProgress(int value) {
		int eq_change_value = 0;
            switch ( value) {
			case 0:
				eq_change_value = 0;
				break;
			case 1:
				eq_change_value = 1;
				break;
			case 2:
				eq_change_value = 2;
				break;
			case 253:
				eq_change_value = -3;
				break;
			case 254:
				eq_change_value = -2;
				break;
			case 255:
				eq_change_value = -1;
				break;
			case 3:
				eq_change_value = 3;
				break;		
				
			default:
				break;
			}
            return (100/(EQ_parameter_scope*2))*eq_change_value+50;
	}
	/**
	 * Inverse of valueChangeProgress: offset is (position-50)/step, truncated toward zero, then
	 * turned back into a gain byte. With scope 3, 82 gives 2 and "02", 18 gives -2 and "fe";
	 * offsets beyond -3 to 3 give "00".
	 */
	private String progressChangeValue(int value) {
		String eq_change_value = "00";
		 int offset = (value-50)/(100 / (EQ_parameter_scope*2));
		 switch ( offset) {
			case 0:
				eq_change_value = "00";
				break;
			case 1:
				eq_change_value = "01";
				break;
			case 2:
				eq_change_value = "02";
				break;
			case -3:
				eq_change_value = "fd";
				break;
			case -2:
				eq_change_value = "fe";
				break;
			case -1:
				eq_change_value = "ff";
				break;	
			case 3:
				eq_change_value = "03";
				break;	
				
			default:
				break;
			}
            return eq_change_value;
	}
	/**
	 * Reads the shared onProgressChangedValue, not the progress of the bar it is given.
	 */
	private int getProgress(SeekBar seekBar) {
		// Snaps the last raw progress to a tick 50 + value * 100/(2*scope), counting down from the
		// top one. Each tick takes values from about half a step below it. With scope 3, raw 75
		// fails 92 and 76 and passes 60, so it returns 66. Values below every threshold return 50.
		int rulerCount = (100 / (EQ_parameter_scope*2));
		// The snap margin is half a step; scope 3 gives step 16 and margin 8.
		double rulerNumberWidth = 1.0*rulerCount/2;
		// Checks 2*scope+1 ticks; the last tick's threshold is 100 - step/2 - 2*scope*step, which
		// is -4 with scope 3.
		for(int i=0;i<(EQ_parameter_scope*2+1);i++) {
			if (onProgressChangedValue>=(100-rulerNumberWidth-i*rulerCount)){
				return 50+(EQ_parameter_scope-i)*(100 / (EQ_parameter_scope*2));
			}		
		}
		return 50;

	}
}
