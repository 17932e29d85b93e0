/*
 * Lists DIDL browse results (containers and items) in an Android ListView, one inflated row per
 * entry with a header, title and icon. Callers fill or replace the backing list, set the playing
 * or highlighted ID, and may turn on alphabetical section headers. getView chooses each row's
 * icon, colour and typeface from the entry's type and those IDs. The list passed to the
 * constructor is kept by reference, so edits made through this adapter also change the caller's
 * list.
 */
package com.renridor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renridor.dlna.util.CharacterParser;
import com.cyroza.nadmediatuner.R;

import java.util.List;
import java.util.Locale;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;

public class DIDLObjectArrayAdapter extends BaseAdapter {
	private LayoutInflater m_inflater=null;
	private List<DIDLObject> list;
	private Context m_context;
	private boolean itemHeaderEnable=false;
	/**
	 * An empty string means nothing is marked; playingID is matched only against non-container
	 * items and highlightID only against containers.
	 */
	private String playingID="";
	private String highlightID="";
	
	public DIDLObjectArrayAdapter(Context context,List<DIDLObject> listToAdd) {
		m_context=context;
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list=listToAdd;
		
	}
	public void setPlayingID(String id){
		playingID=id;
	}
	public void setHighlightID(String id){
		highlightID=id;
	}
	public List<DIDLObject> getList(){
		return this.list;
	}
	public boolean isItemHeaderEnable() {
		return itemHeaderEnable;
	}
	public void setItemHeaderEnable(boolean itemHeaderEnable) {
		this.itemHeaderEnable = itemHeaderEnable;
	}
	
	@SuppressLint({ "InflateParams", "ViewHolder" }) 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so colour and typeface start at layout defaults
		// and only the matching branch has to change them.
		View myview=m_inflater.inflate(R.layout.dmscontent_listview_item, null, false);
		ViewHolder holder=new ViewHolder();
		holder.header = (TextView) myview.findViewById(R.id.itemHeader);
		holder.title = (TextView) myview.findViewById(R.id.itemName);
		holder.icon = (ImageView) myview.findViewById(R.id.itemIcon);
		DIDLObject tmpObj=list.get(position);
		if (tmpObj instanceof Container){
			if ((!highlightID.equals("")) && (highlightID.equals(tmpObj.getId()))){
				holder.title.setTextColor(m_context.getResources().getColor(R.color.highlightcolor));
				holder.icon.setImageResource(R.drawable.source_folder2);
			}else{
				holder.icon.setImageResource(R.drawable.source_folder);
			}
		}else{
			if ((!playingID.equals(""))&& (playingID.equals(tmpObj.getId()))){
				holder.title.setTextColor(m_context.getResources().getColor(R.color.highlightcolor));
				holder.title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
				holder.icon.setImageResource(R.drawable.music_item2);
			}else{
				holder.title.setTypeface(Typeface.DEFAULT);
				holder.icon.setImageResource(R.drawable.music_item);
			}
		}
		
		holder.title.setText(tmpObj.getTitle());
		// The header text comes from the title's getSpellingFirst key in upper case and is shown
		// only when it differs from the previous row's key; for keys A, A, B, headers appear on
		// rows 0 and 2. Row 0 has no previous row, so it is always shown.
		if (isItemHeaderEnable()){
			String theheader=CharacterParser.getSpellingFirst(tmpObj.getTitle()).toUpperCase(Locale.ENGLISH);
			String thepreHeader=(position-1>= 0)?(CharacterParser.getSpellingFirst(list.get(position-1).getTitle()).toUpperCase(Locale.ENGLISH)):"#";
			holder.header.setText(theheader);
			// Show the header only where the initial letter changes
			if ((!thepreHeader.equals(theheader)) ||(position == 0)){ 
				holder.header.setVisibility(View.VISIBLE);
			}else{
				holder.header.setVisibility(View.GONE);
			}				
		}else{
			holder.header.setVisibility(View.GONE);
		}
		return myview; 
	} 
	public void setViewHolder(View v){
		ViewHolder holder=new ViewHolder();
		holder.header = (TextView) v.findViewById(R.id.itemHeader);
		holder.title = (TextView) v.findViewById(R.id.itemName);
		holder.icon = (ImageView) v.findViewById(R.id.itemIcon);
		v.setTag(holder);
	}
	private class ViewHolder{ 
		TextView header; 
		TextView title; 
		ImageView icon; 
	} 
	public int getCount() {
		return list.size();
	}
	public Object getItem(int position) {
	   return list.get(position);
	}

	/**
	 * The ID is the row position, so it changes whenever entries are inserted or removed before
	 * it.
	 */
	public long getItemId(int position) {
		return position;
	}
	/**
	 * These methods change the backing list without calling notifyDataSetChanged, so the caller
	 * must call it for the ListView to refresh.
	 */
	public void clear(){
		list.clear();
	}
	public void add(DIDLObject obj){
		list.add(obj);
	}
	public void addAll(List<? extends DIDLObject>objs){
		list.addAll(objs);
	}
}
