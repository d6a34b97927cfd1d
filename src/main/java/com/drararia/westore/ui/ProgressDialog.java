package com.drararia.westore.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

import java.text.NumberFormat;

/**
 * Progress dialog built on CustomDialog. Values set before initView are kept in fields and
 * replayed once the progress bar exists. After that, setters go straight to the bar.
 */
public class ProgressDialog extends CustomDialog {
	
	
	/**
	 * Creates a ProgressDialog with a circular, spinning progress
	 * bar. This is the default.
	 */
	public final int STYLE_SPINNER = 0;

	/**
	 * Creates a ProgressDialog with a horizontal progress bar.
	 */
	public final int STYLE_HORIZONTAL = 1;

	private ProgressBar progressBar;
	private int progress;
	private int secondaryProgress;
	private int max;
	private TextView progressNumberView;
	private TextView progressPercentView;

	private String progressNumberFormat;
	private NumberFormat percentFormat;

	private Drawable progressDrawable;
	private Drawable indeterminateDrawable;
	private boolean indeterminate;

	private int pendingIncrement;
	private int pendingSecondaryIncrement;

	private TextView messageView2;
	private CharSequence message;
	
	/**
	 * The style is read only in initView. Call setProgressStyle before the view is built, or the
	 * layout already chosen stays.
	 */
	private int style = STYLE_SPINNER;

	private Handler handler;
    
	/**
	 * Default texts are current/max and a whole-number percent. For example, 50 of 200 shows "25%"
	 * in an English locale.
	 */
	private void initFormats() {
		progressNumberFormat = "%1d/%2d";
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
	}
	
	/**
	 * Routed through setMessage2 so the text reaches the view that matches the style, or is held
	 * until initView.
	 */
	@Override
	public CustomDialog setMessage(CharSequence message) {
		return setMessage2(message);
	}

	public ProgressDialog(Activity context) {
		super(context);
	}

	public ProgressDialog(View view) {
		super(view);
	}

	public static ProgressDialog show(Activity context, String title,
			String message) {
		return show(context, title, message, false);
	}

	public static ProgressDialog show(Activity context, String title,
			String message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false);
	}

	/**
	 * Sets title, message, indeterminate and cancelable, then shows. Style is never set here, so
	 * dialogs from show are always spinners.
	 */
	public static ProgressDialog show(Activity context, String title,
			String message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title).setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable).show();
		return dialog;
	}

	@Override
	public void initView() {
		super.initView();
		// This runs on every initView, so a format set earlier with setProgressNumberFormat or
		// setProgressPercentFormat is reset to the defaults here.
		initFormats();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (style == STYLE_HORIZONTAL) {
			// Only the horizontal style gets a handler. With the spinner, updateProgress does
			// nothing and the number and percent views are never looked up.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					int progress = progressBar.getProgress();
					int max = progressBar.getMax();
					if (progressNumberFormat != null) {
						String format = progressNumberFormat;
						progressNumberView.setText(String.format(format,
								progress, max));
					} else {
						progressNumberView.setText("");
					}
					if (percentFormat != null) {
						// Percent is progress divided by max as a fraction, e.g. 50 / 200 = 0.25
						// gives "25%".
						String percent = percentFormat
								.format((double) progress / (double) max);
						SpannableString tmp = new SpannableString(percent);
						tmp.setSpan(new StyleSpan(Typeface.BOLD), 0,
								tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						progressPercentView.setText(tmp);
					} else {
						progressPercentView.setText("");
					}
				}
			};
			View view = inflater.inflate(R.layout.progress_dialog_horizontal, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			progressNumberView = (TextView) view.findViewById(R.id.progress_number);
			progressPercentView = (TextView) view.findViewById(R.id.progress_percent);
			setCustomView(view);
		} else {
			View view = inflater.inflate(R.layout.progress_dialog_spinner, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			messageView2 = (TextView) view.findViewById(R.id.message);
			setCustomView(view);
		}

		// Max is replayed before progress because the bar clamps progress to its current max. Only
		// positive buffered values are applied, so a stored zero or negative value leaves the
		// bar's default.
		if (max > 0) {
			setMax(max);
		}
		if (progress > 0) {
			findView(progress);
		}
		if (secondaryProgress > 0) {
			setSecondaryProgress(secondaryProgress);
		}
		// Increments are applied after the absolute progress so they add on top of it.
		if (pendingIncrement > 0) {
			incrementProgressBy(pendingIncrement);
		}
		if (pendingSecondaryIncrement > 0) {
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		}
		
		if (progressDrawable != null) {
			setProgressDrawable(progressDrawable);
		}
		
		if (indeterminateDrawable != null) {
			setIndeterminateDrawable(indeterminateDrawable);
		}
		
		if (message != null) {
			setMessage2(message);
		}
		
		// Always reapplied, so a buffered false also takes effect.
		setIndeterminate(indeterminate);
		// One refresh after the replay so the texts match the restored values.
		updateProgress();
	}

	/**
	 * Gets the current progress.
	 * 
	 * @return The current progress.
	 */
	public int getProgress() {
		if (progressBar != null) {
			return progressBar.getProgress();
		}
		return progress;
	}

	/**
	 * Sets the current progress.
	 * 
	 * @param value
	 *            the current progress in the range 0..max
	 */
	public void findView(int value) {
		// Applies the value to the bar once it exists. Otherwise it is stored and replayed by the
		// next initView.
		if (progressBar != null) {
			progressBar.setProgress(value);
			updateProgress();
		} else {
			progress = value;
		}
	}

	/**
	 * Gets the current secondary progress.
	 * 
	 * @return The current secondary progress.
	 */
	public int getSecondaryProgress() {
		if (progressBar != null) {
			return progressBar.getSecondaryProgress();
		}
		return secondaryProgress;
	}

	/**
	 * Sets the secondary progress.
	 * 
	 * @param secondary
	 *            the current secondary progress in the range 0..max
	 */
	public void setSecondaryProgress(int secondary) {
		if (progressBar != null) {
			progressBar.setSecondaryProgress(secondary);
			updateProgress();
		} else {
			secondaryProgress = secondary;
		}
	}

	/**
	 * Gets the maximum allowed progress value.
	 * 
	 * @return The maximum allowed progress value. The default value is 0.
	 */
	public int getMax() {
		if (progressBar != null) {
			return progressBar.getMax();
		}
		return max;
	}

	/**
	 * Sets the maximum allowed progress value.
	 * 
	 * @param max
	 *            The maximum allowed progress value.
	 */
	public void setMax(int max) {
		if (progressBar != null) {
			progressBar.setMax(max);
			updateProgress();
		} else {
			this.max = max;
		}
	}

	/**
	 * Increments the current progress value.
	 * 
	 * @param diff
	 *            the amount by which the current progress will be incremented,
	 *            up to the maximum progress value
	 */
	public void incrementProgressBy(int diff) {
		if (progressBar != null) {
			progressBar.incrementProgressBy(diff);
			updateProgress();
		} else {
			// Increments add up while no bar exists, e.g. 3 then 4 becomes one increment of 7 at
			// initView.
			pendingIncrement += diff;
		}
	}

	/**
	 * Increments the current secondary progress value.
	 * 
	 * @param diff
	 *            the amount by which the current secondary progress will be
	 *            incremented, up to the maximum progress value
	 */
	public void incrementSecondaryProgressBy(int diff) {
		if (progressBar != null) {
			progressBar.incrementSecondaryProgressBy(diff);
			updateProgress();
		} else {
			pendingSecondaryIncrement += diff;
		}
	}

	/**
	 * Sets the drawable to be used to display the progress value.
	 * 
	 * @param d
	 *            The drawable used to the progress value.
	 */
	public void setProgressDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setProgressDrawable(d);
		} else {
			progressDrawable = d;
		}
	}

	/**
	 * Sets the drawable to be used to display the indeterminate progress value.
	 * 
	 * @param d
	 *            the drawable to be used to display the indeterminate progress
	 *            value.
	 */
	public void setIndeterminateDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setIndeterminateDrawable(d);
		} else {
			indeterminateDrawable = d;
		}
	}

	/**
	 * Sets the indeterminate state of this progress dialog.
	 * 
	 * @param indeterminate
	 *            true to enable the indeterminate state.
	 */
	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		} else {
			this.indeterminate = indeterminate;
		}
	}

	/**
	 * Sets the description of this progress dialog.
	 * 
	 * @param message
	 *            the description of this progress dialog.
	 */
	public ProgressDialog setMessage2(CharSequence message) {
		// Horizontal style shows the message in the base dialog's message area; the spinner layout
		// has its own message view.
		if (progressBar != null) {
			if (style == STYLE_HORIZONTAL) {
				super.setMessage(message);
			} else {
				messageView2.setText(message);
			}
		} else {
			this.message = message;
		}
		return this;
	}

	/**
	 * Sets the style of this ProgressDialog, either STYLE_SPINNER or
	 * STYLE_HORIZONTAL.
	 * 
	 * @param style
	 *            the style of this ProgressDialog, either STYLE_SPINNER or
	 *            STYLE_HORIZONTAL
	 */
	public void setProgressStyle(int style) {
		// Takes effect only when initView next builds the view.
		this.style = style;
	}

	/**
	 * Whether the progress dialog is in indeterminate mode.
	 * 
	 * return true if the dialog is in indeterminate mode, false otherwise.
	 */
	public boolean isIndeterminate() {
		if (progressBar != null) {
			return progressBar.isIndeterminate();
		}
		return indeterminate;
	}
	
	/**
	 * Change the format of the small text showing current and maximum units of
	 * progress.  The default is "%1d/%2d".
	 * 
	 * @param format A format string (receiving the current and maximum values
	 *   respectively, as integers).  If null, nothing will be shown.
	 */
	public void setProgressNumberFormat(String format) {
		// A null format clears the number text on the next refresh.
		progressNumberFormat = format;
		updateProgress();
	}

	/**
	 * Change the format of the small text showing the percentage of progress.
	 * The default is
	 * {@link NumberFormat#getPercentInstance() NumberFormat.getPercentInstance()}.
	 * 
	 * @param format An instance of a {@link NumberFormat} to generate the
	 *   percentage text.  If null, nothing will be shown.
	 */
	public void setProgressPercentFormat(NumberFormat format) {
		// A null format clears the percent text on the next refresh.
		percentFormat = format;
		updateProgress();
	}
	
	private void updateProgress() {
		if (style == STYLE_HORIZONTAL) {
			// At most one refresh message is queued. Rapid updates collapse into one redraw that
			// reads the bar's values at handling time.
			if (handler != null && !handler.hasMessages(0)) {
				handler.sendEmptyMessage(0);
			}
		}
	}
	
}
