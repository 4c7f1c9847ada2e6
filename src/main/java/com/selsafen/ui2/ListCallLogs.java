/*
 * Lists every row of the call log, newest first, with one text line per CallLogPojo. A tap returns
 * that entry's number as the result extra and closes the list.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.pojo.CallLogPojo;

// The numbers dialled, newest first; a tap hands one back to the dialer
public class ListCallLogs extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ArrayAdapter shows each CallLogPojo's toString() as the row text.
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				new CallLogHelper(this).getCallLogs()));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		CallLogPojo entry = (CallLogPojo) list.getItemAtPosition(position);
		setResult(RESULT_OK, new Intent().putExtra("result", entry.number));
		finish();
	}
}
