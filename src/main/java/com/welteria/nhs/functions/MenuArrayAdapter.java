/*
 * Builds one row for each colon-separated entry and wires a tap on the row to start either a
 * nested section list or an article, passing the section's colour and heading along.
 */
package com.welteria.nhs.functions;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welteria.nhs.AntibioticGuidelinesActivity;
import com.welteria.nhs.ArticleActivity;
import com.welteria.nhs.R;

/**
 * Fills a menu list. Each entry is "articleid:colour:heading:id:sub"; sub "na" shows no second
 * line. A tap opens the section (article id "0") or the article, as the options menu does.
 */
public class MenuArrayAdapter extends ArrayAdapter<String> {
	public MenuArrayAdapter(Context context, String[] values) {
		super(context, R.layout.list_menu, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Context context = getContext();
		// A new row is inflated on every call and convertView is never reused, so each row's
		// listener captures that row's own fields.
		View rowView = LayoutInflater.from(context).inflate(R.layout.list_menu, parent, false);
		// Fields by index are 0 article id, 1 colour, 2 heading, 3 menu id and 4 second line. An
		// entry with fewer than five parts throws when item[4] is read.
		final String[] item = getItem(position).split(":");

		TextView label = (TextView) rowView.findViewById(R.id.label);
		TextView sublabel = (TextView) rowView.findViewById(R.id.sublabel);
		label.setText(item[2]);
		if (item[4].equals("na")) {
			sublabel.setVisibility(View.GONE);
		} else {
			sublabel.setText(item[4]);
		}

		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent;
				// Article id "0" marks a section, and its menu id is sent as parentid so the next
				// list shows that section's children. For example, a section row with menu id 88
				// opens the list whose parentid is "88".
				if (item[0].equals("0")) {
					myIntent = new Intent(context, AntibioticGuidelinesActivity.class);
					myIntent.putExtra("parentid", item[3]);
				} else {
					myIntent = new Intent(context, ArticleActivity.class);
					myIntent.putExtra("articleid", item[0]);
				}
				myIntent.putExtra("sectionColour", item[1]);
				myIntent.putExtra("sectionHeading", item[2]);
				context.startActivity(myIntent);
			}
		});
		return rowView;
	}
}
