/*
 * Shows the settings menu for one device, chosen by the UUID extra the caller puts in the intent.
 * onCreate resolves that UUID to a DevEntity through DevUtil, binds the views, then builds a fixed
 * five-entry list that SettingMenuAdapter renders straight from the activity's own m_menuItems. A
 * tap on an entry's name either opens the rename dialog or starts a sub-screen that receives the
 * device by UUID or, for sound, by its index in DevUtil's list. The rename dialog renames the
 * device locally, re-sorts the shared device list and queues the new name to be sent. Back and
 * now-playing each start a fixed activity and finish this one.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renridor.socket.util.Command;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevNameSort;
import com.renridor.socket.util.DevUtil;
import com.renridor.socket.util.SocketFactory;
import com.renridor.socket.util.ThreadPoolManager;
import com.cyroza.nadmediatuner.R;

import java.util.ArrayList;
import java.util.List;

public class SettingMenuActivity extends Activity {

	private ListView m_listView;
	/**
	 * Read directly by the adapter; an entry's position decides which action a click on it takes.
	 */
	private List<MenuItem> m_menuItems = new ArrayList<MenuItem>();
	private SettingMenuAdapter m_adapter;
	private ImageButton m_imgBtnBack;
	private TextView m_txtMenuTitle;
	/**
	 * Resolved once in onCreate; the title, the rename dialog and the sound entry all read this
	 * same object, so a rename shows up in each of them.
	 */
	private DevEntity m_dev;
	private String m_uuid;
	private Command command = new Command();
	private ImageButton m_nowPlaying;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_menu);
		m_uuid = getIntent().getStringExtra(SettingActivity.EXTRA_DEVICE_UUID);
		// Must come before setView, which reads the device's name for the title.
		m_dev = DevUtil.getDev(m_uuid);
		// Takes no argument, so it overloads rather than overrides the framework's
		// findViewById(int), which it calls for each view.
		findViewById();
		setView();
	}

	private void findViewById() {
		m_listView = (ListView) findViewById(R.id.setmenulist);
		m_imgBtnBack = (ImageButton) findViewById(R.id.back);
		m_txtMenuTitle = (TextView) findViewById(R.id.setMenuTitle);
	}

	private void setView() {
		// The order of these entries matters because the click handler switches on position: 0 is
		// rename, 1 network, 2 eco, 3 firmware and 4 sound.
		m_menuItems.add(new MenuItem(getResources().getText(R.string.menuRename).toString(), R.drawable.rename));
		m_menuItems.add(new MenuItem(getResources().getText(R.string.menuNetwork).toString(), R.drawable.network));
		m_menuItems.add(new MenuItem(getResources().getText(R.string.menuEco).toString(), R.drawable.setting));
		m_menuItems.add(new MenuItem(getResources().getText(R.string.menuFirmware).toString(), R.drawable.help));
		m_menuItems.add(new MenuItem(getResources().getText(R.string.soundset).toString(), R.drawable.music));

		// The title is the localised settings label, a space, then the device name; the rename
		// dialog rebuilds it the same way.
		m_txtMenuTitle.setText(getResources().getText(R.string.menuSettingsTitle) + " " + m_dev.getDevName());

		m_adapter = new SettingMenuAdapter(this);
		m_listView.setAdapter(m_adapter);

		m_imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onBackPressed();

			}
		});
		m_nowPlaying = (ImageButton) findViewById(R.id.nowplaying);
		m_nowPlaying.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Goes to MainActivity and finishes this screen, so it is not left on the back
				// stack.
				Intent intent = new Intent(SettingMenuActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

			}
		});
	}

	@Override
	public void onBackPressed() {
		// Starts a new SettingActivity with no extras instead of falling back to the previous
		// screen; finish() then removes this one.
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pairs a display label with a drawable resource id that is set as the icon's background.
	 */
	class MenuItem {

		private String menuName;

		private int menuIcon;

		public MenuItem(String name, int icon) {
			menuName = name;
			menuIcon = icon;
		}

		public String getMenuName() {
			return menuName;
		}

		public void setMenuName(String menuName) {
			this.menuName = menuName;
		}

		public int getMenuIcon() {
			return menuIcon;
		}

		public void setMenuIcon(int menuIcon) {
			this.menuIcon = menuIcon;
		}
	}

	/**
	 * Reads m_menuItems of the enclosing activity, so that list must be filled before setAdapter;
	 * getItemId is just the position.
	 */
	class SettingMenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public SettingMenuAdapter(Context context) {
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return m_menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return m_menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A recycled row already carries its ViewHolder in its tag, so the view lookups run
			// only when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Inflated with a null parent, so layout params on the row's XML root are not
				// applied against the ListView; the lint check is suppressed for this.
				convertView = inflater.inflate(R.layout.setting_menu_item, null);
				viewHolder.menuName = (TextView) convertView.findViewById(R.id.menuName);
				viewHolder.menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.menuName.setText(((MenuItem) m_menuItems.get(position)).getMenuName());
			viewHolder.menuIcon.setBackgroundResource(((MenuItem) m_menuItems.get(position)).getMenuIcon());

			// Only the name text is clickable, not the icon or the row. A fresh listener is set on
			// every bind, replacing the one from the row's earlier position, so a recycled row
			// acts for the position it now shows.
			viewHolder.menuName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (position) {
					case 0:
						openRenameDialog(v);
						break;
					case 1:
						// Network, eco and firmware get the UUID; this activity is not finished,
						// so going back from them returns to this menu.
						Intent intent = new Intent(SettingMenuActivity.this, SetNetActivity.class);
						intent.putExtra(SettingActivity.EXTRA_DEVICE_UUID, m_uuid);
						SettingMenuActivity.this.startActivity(intent);
						SettingMenuActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						break;
					case 2:
						Intent ecointent = new Intent(SettingMenuActivity.this, SetEcoActivity.class);
						ecointent.putExtra(SettingActivity.EXTRA_DEVICE_UUID, m_uuid);
						SettingMenuActivity.this.startActivity(ecointent);
						SettingMenuActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						break;
					case 3:
						Intent fwintent = new Intent(SettingMenuActivity.this, SetFirmwareActivity.class);
						fwintent.putExtra(SettingActivity.EXTRA_DEVICE_UUID, m_uuid);
						SettingMenuActivity.this.startActivity(fwintent);
						SettingMenuActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						break;
					// The last entry, sound, is the default; its screen finds the device by its
					// position in DevUtil's list.
					default:
						Intent soundintent = new Intent(SettingMenuActivity.this, SoundSetActivity.class);
						// The index is looked up at click time, after any re-sort done by a
						// rename, so it matches the list's current order.
						soundintent.putExtra(SoundSetActivity.EXTRA_POSITION_NAME, DevUtil.getDevList().indexOf(m_dev));
						soundintent.putExtra(SoundSetActivity.EXTRA_DEVNAME_NAME, m_dev.getDevName());
						SettingMenuActivity.this.startActivity(soundintent);
						SettingMenuActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						break;

					}
				}

			});

			return convertView;
		}

		/**
		 * The clicked view is not used; the dialog layout supplies its own cancel and OK buttons
		 * and the text field.
		 */
		protected void openRenameDialog(View v) {
			final Dialog dialog = new Dialog(SettingMenuActivity.this, R.style.dialog);
			RelativeLayout view = (RelativeLayout) View.inflate(SettingMenuActivity.this, R.layout.renamedialog, null);
			dialog.setContentView(view);
			dialog.show();
			Button cancel = (Button) view.findViewById(R.id.cancel);
			Button ok = (Button) view.findViewById(R.id.ok);

			final EditText editname  = (EditText) view.findViewById(R.id.devicetype);

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			ok .setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The typed text is applied as is and held in a final local, so the background
					// task sends exactly what was set locally.
					final String name = editname.getText().toString();
					m_dev.setDevname(name);
					// A new name can move the device within the name-sorted shared list, so it is
					// re-sorted here; later index lookups such as the sound entry's depend on that
					// order.
					DevNameSort.sort(DevUtil.getDevList());
					m_txtMenuTitle.setText(getResources().getText(R.string.menuSettingsTitle) + " "
							+ m_dev.getDevName());

					// The socket send is queued on the thread pool, and the dialog closes without
					// waiting for it.
					ThreadPoolManager.getInstance().addTask(new Runnable() {

						@Override
						public void run() {
							SocketFactory.getInstance().sendCommond(m_dev.getSocket(), command.setDeviceName(name));
						}
					});
					dialog.dismiss();

				}

			});

		}

		class ViewHolder {
			TextView menuName;
			ImageView menuIcon;
		}

	}
}
