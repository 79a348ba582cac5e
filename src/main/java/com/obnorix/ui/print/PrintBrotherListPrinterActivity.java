/*
 * Searches the network for printers, lists the ones whose engine type is inkjet, and turns a
 * tapped entry into a connector before opening the print task screen. Discovery results arrive
 * through mDiscoverConnectorListener and are posted to the main thread, where they are added to
 * the list shared with FindDeviceAdapter. A tap goes from the adapter's click handler through
 * OnDeviceSelectListener to validateDevice on a worker thread, whose finally block posts the
 * result back through mHandler. The progress dialog field also works as a busy flag, so only one
 * validation runs at a time.
 */
package com.obnorix.ui.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brother.sdk.BrotherAndroidLib;
import com.brother.sdk.common.ConnectorDescriptor;
import com.brother.sdk.common.ConnectorManager;
import com.brother.sdk.common.IConnector;
import com.brother.sdk.common.device.CountrySpec;
import com.brother.sdk.common.device.printer.PrinterModelType;
import com.brother.sdk.network.NetworkControllerManager;
import com.brother.sdk.network.discovery.mfc.BrotherMFCNetworkConnectorDiscovery;
import com.brother.sdk.network.wifi.WifiNetworkController;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists connectable Brother inkjet printers found on the network.
 *
 */
public class PrintBrotherListPrinterActivity extends BaseActivity {
	/**
	 * FindDeviceAdapter is backed by this same list object. Items are added only on the main
	 * thread, each add followed by notifyDataSetChanged.
	 */
	private List<ConnectorDescriptor> mDescriptors;
	private FindDeviceAdapter mAdapter;

	private BrotherMFCNetworkConnectorDiscovery mDiscovery;
	/**
	 * Created as the activity is built on the main thread, so posted work runs there.
	 */
	private Handler mHandler = new Handler();

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_brother_list_printer);

		// The library is initialized before any SDK controller or discovery object is used.
		BrotherAndroidLib.initialize(getApplicationContext());

		WifiNetworkController controller = NetworkControllerManager.getWifiNetworkController();
		ArrayList<String> broadcastAddresses = new ArrayList<String>();
		// addresses searched for printers
		broadcastAddresses.add("172.16.33.79");
		broadcastAddresses.add("192.168.11.255");
		// Three broadcast targets: two fixed ones, plus the one the Wi-Fi controller reports for
		// the current network.
		broadcastAddresses.add(controller.getBroadcastAddress().getHostAddress());
		
		mDescriptors = new ArrayList<ConnectorDescriptor>();
		mDiscovery = new BrotherMFCNetworkConnectorDiscovery(broadcastAddresses);
		// Discovery starts before mAdapter exists. The listener only posts the adapter update, and
		// posted work runs after onCreate returns, by which time mAdapter is set.
		mDiscovery.startDiscover(mDiscoverConnectorListener);

		mAdapter = new FindDeviceAdapter(this, R.layout.generic_find_device_item, mDescriptors, new OnDeviceSelectListener(){
			@Override
			public void onDeviceSelect(ConnectorDescriptor descriptor) {
				AnalyticUtils.sendEvent(this.getClass().getSimpleName(), "selectPrinter", "Print", 1L);
				ALog.i("onDeviceSelect", "onDeviceSelect");
				// A progress dialog that is not null means a validation is still running, so
				// further taps are ignored until it ends.
				if(descriptor != null && mProgressDialog == null) {
					final ConnectorDescriptor fDescriptor = descriptor;
					mProgressDialog = createProgressDialog();
					mProgressDialog.show();

					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							validateDevice(fDescriptor);
						}
					});
					thread.start();
				}
			}
		});
		ListView lvDevice = (ListView)findViewById(R.id.device_list);
		lvDevice.setAdapter(mAdapter);
		lvDevice.requestFocus();
		
		getConnector();
	}

	@Override
	protected void onDestroy() {
		// Discovery runs until stopped, and its listener posts work that uses this screen.
		mDiscovery.stopDiscover();
		super.onDestroy();
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog progressDlg = new ProgressDialog(this);
		progressDlg.setMessage("Processing...");
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return progressDlg;
	}

	private void validateDevice(ConnectorDescriptor descriptor) {
		IConnector connector = null;
		try {
			// The connector is created for the country of the current locale, given as its
			// two-letter ISO 3166-1 code.
			connector = descriptor.createConnector(CountrySpec.fromISO_3166_1_Alpha2(getResources().getConfiguration().locale.getCountry()));
			//Check usable
			if(connector != null) {
				onConnectorSelected(connector);
			}
		} catch (Exception e) {
			// Returning from catch does not skip finally. The dialog is still dismissed, and if no
			// connector was made, the validation error is shown.
			return;
		} finally {
			final IConnector fConnector = connector;
			// Screen work is posted back to the main thread because this method runs on the worker
			// thread started in onDeviceSelect.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
						// Clearing the field lets the user select a device again.
						mProgressDialog = null;
					}
					if(fConnector != null) {
						// Only inkjet devices proceed. The list_number and list_photo_id extras
						// are passed on unchanged from this activity's own intent.
						if(fConnector.getDevice().printer.modelType==PrinterModelType.PRINT_INKJET){
							Intent intent = new Intent(PrintBrotherListPrinterActivity.this, PrintBrotherPrintTaskActivity.class);
							intent.putIntegerArrayListExtra("list_number",
									getIntent().getIntegerArrayListExtra("list_number"));
							intent.putIntegerArrayListExtra("list_photo_id",
									getIntent().getIntegerArrayListExtra("list_photo_id"));
							startActivity(intent);
						}else{
							showDialog("Not type inkjet!", "Error");
						}
					}
					else {
						showDialog(getResources().getString(R.string.error_devicevalidation), "Error");
					}
				}
			});
		}
	}


	private ConnectorManager.OnDiscoverConnectorListener mDiscoverConnectorListener
		= new ConnectorManager.OnDiscoverConnectorListener() {
		@Override
		public void onDiscover(ConnectorDescriptor descriptor) {
			Log.i("onDiscover", "onDiscover");
			// Called for each device discovered. Devices that support neither printing nor
			// scanning are dropped, as are ones already listed (as judged by the descriptor's
			// equals) and ones whose print engine type is not inkjet.
			if (!descriptor.support(ConnectorDescriptor.Function.Print)
					&& !descriptor.support(ConnectorDescriptor.Function.Scan)) {
				return;
			}
			if (mDescriptors.contains(descriptor)) {
				return;
			}
			if(descriptor.getIntegerValue(ConnectorDescriptor.DeviceQueryKey.Print.EngineType).intValue() != PrinterModelType.PRINT_INKJET.toValue())
				return;
			final ConnectorDescriptor fDescriptor = descriptor;
			// The add and the notify are posted together, so the adapter's list changes only on
			// the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDescriptors.add(fDescriptor);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * Static, so the connector chosen here outlives this activity instance and can be reached
	 * through the class.
	 */
	public static IConnector sConnector;

	public void onConnectorSelected(IConnector connector) {
		sConnector = connector;
	}


	public IConnector getConnector() {
		return sConnector;
	}

	private File mTemporaryWorkFolder;
	public File getWorkingFolder() {
		return mTemporaryWorkFolder;
	}

	/**
	 * The title and message travel in the fragment's arguments rather than in fields.
	 */
	public void showDialog(final String message, final String title){
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("title", title);
		dialogFragment.setArguments(args);
		dialogFragment.show(getFragmentManager(), "PrintErrorDialog");
	}

	/**
	 * Public and static, with its text in the arguments, so the system can create it again when
	 * the screen is recreated.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String title = getArguments().getString("title");
			// A null or empty title leaves the dialog without a title.
			if(title != null && !title.equals("")) {
				builder.setTitle(title);
			}
			builder.setMessage(getArguments().getString("message"));
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			return builder.create();
		}
	}

	private interface OnDeviceSelectListener {
		public void onDeviceSelect(ConnectorDescriptor descriptor);
	}

	/**
	 * Shows each descriptor as a model name and an address. It handles row clicks and the pressed
	 * highlight itself, not through the ListView's item listener.
	 */
	private class FindDeviceAdapter extends ArrayAdapter<ConnectorDescriptor>
		implements View.OnClickListener, View.OnTouchListener {

		private final OnDeviceSelectListener mListener;
		private final int mItemViewResourceId;
		private final List<ConnectorDescriptor> mDeviceList;
		private final LayoutInflater mInflater;

		public FindDeviceAdapter(Context context, final int viewResourceId, List<ConnectorDescriptor> deviceList, final OnDeviceSelectListener listener) {
			super(context, viewResourceId, deviceList);
			mListener = listener;
			mItemViewResourceId = viewResourceId;
			mDeviceList = deviceList;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class ViewHolder {
			ConnectorDescriptor mDescriptor;
			TextView mModelNameView;
			TextView mAddressView;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cellView = convertView;

			final ConnectorDescriptor infoDevice;
			synchronized (mDeviceList) {
				// The item is read while holding a lock on the list object.
				infoDevice = mDeviceList.get(position);
			}

			ViewHolder viewHolder;
			if (cellView == null) {
				viewHolder = new ViewHolder();
				cellView = mInflater.inflate(mItemViewResourceId, null);

				cellView.setClickable(true);
				cellView.setFocusable(true);
				cellView.setEnabled(true);
				cellView.setOnClickListener(this);
				cellView.setOnTouchListener(this);

				viewHolder.mModelNameView = (TextView)cellView.findViewById(R.id.generic_find_printer_item_modelname);
				viewHolder.mAddressView = (TextView)cellView.findViewById(R.id.generic_find_printer_item_address);

				cellView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)cellView.getTag();
			}

			// Set on every call because a recycled row may now show a different descriptor;
			// onClick reads it back from the tag.
			viewHolder.mDescriptor = infoDevice;

			String modelName = infoDevice.getModelName();
			String ipAddress = infoDevice.getDescriptorIdentifier();
			// A missing name or address is shown as empty text.
			if(modelName == null) modelName = "";
			if(ipAddress == null) ipAddress = "";

			viewHolder.mModelNameView.setText(modelName);
			viewHolder.mAddressView.setText(ipAddress);

			return cellView;
		}

		@Override
		public void onClick(View aView) {
			final ViewHolder viewHolder = (ViewHolder)aView.getTag();
			final ConnectorDescriptor descriptor = viewHolder.mDescriptor;
			mListener.onDeviceSelect(descriptor);
		}

		@Override
		public boolean onTouch(View aView, MotionEvent event) {
			// Highlights a row on press and clears the highlight on release. Returning false lets
			// the click still reach onClick.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				aView.setBackgroundResource(android.R.drawable.list_selector_background);
				break;

			case MotionEvent.ACTION_UP:
				aView.setBackgroundResource(android.R.color.transparent);
				break;

			default:
				break;
			}
			return false;
		}
	}

}
