/*
 * Shows a dialog keypad for entering an amount of up to three digits and keeps the result in price
 * for the caller to read with getPrice. alertShow resets the state, builds and shows the dialog,
 * and wires the ten digit buttons to this object's onClick. OK closes the dialog and keeps the
 * value; Cancel, the back key or a tap outside reset price to 0 before closing.
 */
package jp.co.cyrefen.assura_link.Utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.cyrefen.assura_link.R;

public class Calculator implements View.OnClickListener {
	public Calculator(Activity act){
		activity = act;
		aq = new AzQuery(activity);
	}
	Activity activity;
	Dialog dialog;
	AzQuery aq;
	int price=0;
	int digit=0;
	View[] numberButtons;
	View okButton;
	View cancelButton;
	TextView display;
	public void alertShow(){
		this.price = 0;
		this.digit = 0;
		dialog = new Dialog(activity);
		// A window feature must be requested before setContentView, so this call has to come
		// first.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
        dialog.setContentView(R.layout.calculator);
        Configuration config = activity.getResources().getConfiguration();
        // In portrait the keypad is pinned to the top-right corner; otherwise it goes to the
        // top-left.
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
        	dialog.getWindow().getAttributes().gravity = Gravity.RIGHT|Gravity.TOP;
        else
        	dialog.getWindow().getAttributes().gravity = Gravity.LEFT|Gravity.TOP;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				price = 0;
				dialogInterface.dismiss();
			}
		});
        dialog.show();
		numberButtons = new ImageView[10];
		for(int i=0;i<10;i++){
			// Looks up the ids calc_0 to calc_9 by name, so array index i is the button for digit
			// i.
			int id = activity.getResources().getIdentifier("calc_"+i,
					"id",activity.getPackageName());
			try{
				numberButtons[i] = dialog.findViewById(id);
        	}catch(Exception e){Log.e("debug",e.toString());}
			numberButtons[i].setOnClickListener(this);
		}
		this.okButton = dialog.findViewById(R.id.calc_ok);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		this.cancelButton = dialog.findViewById(R.id.calc_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				price = 0;
				dialog.dismiss();
			}
		});
		display = (TextView)dialog.findViewById(R.id.calc_display);
	}
	@Override
	public void onClick(View v) {
		for(int i=0;i<10;i++){
			if(price < 100 && v.equals(numberButtons[i])){
				price *= 10;
				price += i;
				// The yen background is applied on the first digit and stays in place afterwards.
				display.setBackgroundResource(R.drawable.calc_display_yen);
				display.setText(""+price);
			}
		}
	}
	/**
	 * Returns 0 after a cancel and the entered amount after OK.
	 */
	public int getPrice(){
		return price;
	}
	public void setPrice(int price){
		this.price = price;
	}
}
