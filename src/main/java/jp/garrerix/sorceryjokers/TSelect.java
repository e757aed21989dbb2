package jp.garrerix.sorceryjokers;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The choice buttons of a select over the game's view; a disabled choice is greyed and can't be
 * picked. A pick hands its position to TScript.decidedSelectMenu.
 */
public class TSelect {
	private final Avg avg;
	final LinearLayout layout;

	TSelect(Avg avg) {
		this.avg = avg;
		layout = new LinearLayout(avg);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		avg.frameLayout.addView(layout, avg.tScreenStatus.surfaceParams());
	}

	public void makeSelect(TScript.Select[] select) {
		// Any earlier choices are removed first.
		layout.removeAllViews();
		for (int i = 0; i < select.length; i++) {
			final int choice = i;
			Button button = new Button(avg);
			button.setText(select[i].caption);
			button.setEnabled(select[i].enabled);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The buttons go before the pick is handed on, so only one pick can be made.
					layout.removeAllViews();
					avg.tScript.decidedSelectMenu(choice);
				}
			});
			layout.addView(button, new LinearLayout.LayoutParams((int)(480 * avg.tScreenStatus.magnification), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
