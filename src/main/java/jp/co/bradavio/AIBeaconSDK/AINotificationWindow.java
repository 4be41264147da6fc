/*
 * Shows a notification as a dimmed full-screen activity with a centred card holding a title, an
 * HTML message in a WebView and one or two buttons. onCreate reads title, message, type and url
 * from the launching intent's extras, fills style fields with default values converted from dp to
 * pixels, builds the view tree, lets adjustViews apply margins, colours and button layout, and
 * then calls show(). The entrance animation needs two things: show() must have been requested and
 * the WebView must have finished loading the message page. The m_toShow and m_isLoadedMessage
 * flags record these, and whichever comes second runs _show. Dismissal always goes through hide(),
 * whose animation chain ends by finishing the activity.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class AINotificationWindow extends Activity
{
	/**
	 * Four pixel insets. The constructor takes them in top, right, bottom, left order, while View
	 * setMargins takes left, top, right, bottom, so callers pass each field by name.
	 */
	public class Margin
	{
		int top, right, bottom, left;

		public Margin(final int top, final int right, final int bottom, final int left)
		{
			this.top	= top;
			this.right	= right;
			this.bottom	= bottom;
			this.left	= left;
		}
	}

	/**
	 * Typeface plus size. sizeUnit defaults to scaled pixels, so a size of 20 reaches setTextSize
	 * as 20sp.
	 */
	public class Font
	{
		Typeface typeface = Typeface.DEFAULT;
		float size;
		int sizeUnit	= TypedValue.COMPLEX_UNIT_SP;
		String fontFeatureSettings;

		public Font(final Typeface typeface, final float size)
		{
			this.typeface	= typeface;
			this.size		= size;
		}
	}

	// CONSTANTS:

	private static final String TAG				= AINotificationWindow.class.getSimpleName();

	/**
	 * Ids that RelativeLayout rules use as anchors. Button i gets BUTTON_ID + i, so two buttons
	 * get ids 3 and 4, distinct from the title (1) and the message (2).
	 */
	private static final int TITLE_LABEL_ID		= 1;
	private static final int MESSAGE_VIEW_ID	= 2;
	private static final int BUTTON_ID			= 3;

	final private int MATCH_PARENT				= ViewGroup.LayoutParams.MATCH_PARENT;
	final private int WRAP_CONTENT				= ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Base URL given to loadDataWithBaseURL. The WebViewClient compares URLs against it to tell
	 * the message page apart from links tapped inside the message.
	 */
	static private final String MESSAGE_URI = "aibeaconsdk:notification_window_message";

	// CONFIGURABLE PROPERTIES:

	public boolean cancelable					= true;

	// VARIABLES:

	private int m_width							= 288;
	/**
	 * Width-based 16:9 height with integer division done first: 288 / 16 = 18, and 18 * 9 = 162.
	 */
	private int m_height						= (m_width / 16) * 9;

	private int m_screenWidth, m_screenHeight;

	/**
	 * Overwritten with the display's scaledDensity in onCreate before any dpToPx call; until then
	 * dpToPx returns its input unchanged.
	 */
	private float m_scale						= 1.0f;

	// Views:

	private FrameLayout m_base_view;
	private int m_base_view_background_color;
	private Margin m_base_view_margin;

	private RelativeLayout m_notification_view;
	private int m_notification_view_width, m_notification_view_height;
	private int m_notification_view_background_color;

	private String m_title						= "";

	private TextView m_title_label;
	private int m_title_label_width, m_title_label_height;
	private Margin m_title_label_margin;
	private int m_title_color;
	private Font m_title_font;

	private View m_title_view;
	private int m_title_view_background_color;

	private String m_message					= "";

	private WebView m_message_view;
	private int m_message_view_width, m_message_view_height, m_message_view_max_height;
	private Margin m_message_view_margin;
	private Font m_message_font;
	private String m_message_html_template;
	/**
	 * Makes the message height cap in onPreDraw run only once, at the first non-zero measurement.
	 */
	private boolean m_adjustedMessageViewHeight;
	/**
	 * Set by onPageFinished for the message page; together with m_toShow it decides when _show
	 * runs.
	 */
	private boolean m_isLoadedMessage;
	private boolean m_toShow;

	/**
	 * Parallel lists: the title and click listener at index i belong to the same button, and
	 * onCreate builds m_buttons in that order.
	 */
	private ArrayList<String> m_buttonTitles	= new ArrayList<String>();
	private ArrayList<Button.OnClickListener> m_buttonActions	= new ArrayList<Button.OnClickListener>();
	private Button[] m_buttons;
	private int m_button_width, m_button_height;
	private Margin m_button_margin;
	private int m_button_title_color_normal, m_button_title_color_highlighted;
	private int m_button_background_color_normal, m_button_background_color_highlighted;
	private Font m_button_title_font;
	private int m_button_corner_radius;
	private int m_button_border_color;
	private int m_button_border_width;

	// TOOLS:

	public static Intent createIntent(final Context context)
	{
		return createIntent(context, null);
	}

	/**
	 * onCreate reads the keys title, message, type and url from these extras. NEW_TASK lets a
	 * non-Activity context start the window, and NO_ANIMATION suppresses the system transition so
	 * only this class's own animations are seen.
	 */
	public static Intent createIntent(final Context context, final Bundle data)
	{
		AILog.d(TAG + "#createIntent: data = " + data);

		final Intent intent = new Intent(context, AINotificationWindow.class);

		if (data != null)
		{
			intent.putExtras(data);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		return intent;
	}

	// CONSTRUCTORS:

	public AINotificationWindow()
	{
	}

	// PRIVATE METHODS:

	private void _show()
	{
		AILog.d(TAG + "#_show");

		// onCreate left the base view at alpha 0. It is set to 1 here so the AlphaAnimation, which
		// multiplies the view's alpha, can fade it in from 0 over 200 ms.
		m_base_view.setAlpha(1.0f);
		AlphaAnimation fade_in = new AlphaAnimation(0.0f, 1);
		fade_in.setDuration(200);
		fade_in.setStartOffset(0);
		fade_in.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		m_base_view.startAnimation(fade_in);

		// Card entrance timeline: after a 160 ms delay the card fades in and scales from 0.5 to
		// 1.04 over 190 ms, then settles 1.04 to 0.95 in 130 ms and 0.95 to 1.0 in 110 ms, ending
		// at about 590 ms. AnimationSet(false) keeps each child's own interpolator.
		AnimationSet animation_set = new AnimationSet(false);

		AlphaAnimation show_animation1 = new AlphaAnimation(0.0f, 1);
		show_animation1.setDuration(190);
		show_animation1.setStartOffset(160);
		show_animation1.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			// Both members of the set share the same offset and duration, so the fade's end is
			// also the scale's end. The next step starts at 1.04 at once, and replacing the set on
			// the view causes no visible jump.
			@Override
			public void onAnimationEnd(Animation animation)
			{
				ScaleAnimation show_animation2 = new ScaleAnimation(
					1.04f, 0.95f,
					1.04f, 0.95f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				show_animation2.setDuration(130);
				show_animation2.setStartOffset(0);
				show_animation2.setAnimationListener(new ScaleAnimation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						ScaleAnimation show_animation3 = new ScaleAnimation(
							0.95f, 1.0f,
							0.95f, 1.0f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
						show_animation3.setDuration(110);
						show_animation3.setStartOffset(0);
						show_animation3.setInterpolator(new DecelerateInterpolator());
						show_animation3.setAnimationListener(new ScaleAnimation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation)
							{
							}

							@Override
							public void onAnimationEnd(Animation animation)
							{
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{
							}
						});
						m_notification_view.startAnimation(show_animation3);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});
				m_notification_view.startAnimation(show_animation2);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		animation_set.addAnimation(show_animation1);

		ScaleAnimation show_animation1b = new ScaleAnimation(
			0.5f, 1.04f,
			0.5f, 1.04f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		show_animation1b.setDuration(190);
		show_animation1b.setStartOffset(160);
		show_animation1b.setInterpolator(new AccelerateInterpolator());
		animation_set.addAnimation(show_animation1b);

		m_notification_view.startAnimation(animation_set);
	}

	/**
	 * Applies the style fields to views already added in onCreate. It must run after those addView
	 * calls, because it casts the existing layout params of the title and the message view to
	 * RelativeLayout.LayoutParams.
	 */
	private void adjustViews()
	{
		AILog.d(TAG + "#adjustViews");

		m_base_view.setBackgroundColor(m_base_view_background_color);

		// NotificationView:

		m_notification_view.setBackgroundColor(m_notification_view_background_color);

		// TitleLabel:

		RelativeLayout.LayoutParams title_layout_params = (RelativeLayout.LayoutParams)m_title_label.getLayoutParams();
		title_layout_params.setMargins(m_title_label_margin.left, m_title_label_margin.top, m_title_label_margin.right, m_title_label_margin.bottom);
		m_title_label.setLayoutParams(title_layout_params);
		m_title_label.setTypeface(m_title_font.typeface);
		m_title_label.setTextSize(m_title_font.sizeUnit, m_title_font.size);
		m_title_label.setTextColor(m_title_color);

		// MessageView:

		RelativeLayout.LayoutParams message_layout_params = (RelativeLayout.LayoutParams)m_message_view.getLayoutParams();
		// Places the message under the title by id, which works only because setId was called when
		// the views were built.
		message_layout_params.addRule(RelativeLayout.BELOW, m_title_label.getId());

		message_layout_params.setMargins(m_message_view_margin.left, m_message_view_margin.top, m_message_view_margin.right, m_message_view_margin.bottom);
		m_message_view.setLayoutParams(message_layout_params);

		// buttons:

		m_button_width = (m_buttonTitles.size() == 2 ? m_notification_view_width / 2 : m_button_width);
		m_button_width += m_button_border_width * 2;

		RelativeLayout.LayoutParams button_layout_params;
		View belowView;
		belowView = m_message_view;

		// Button 0 sits below the message. With at most two buttons the next one is top-aligned to
		// the right of the previous one, side by side; with three or more, each stacks below the
		// previous. belowView is advanced at the end of each pass.
		for (int i = 0; i < m_buttons.length; i++) {
			final Button button = m_buttons[i];

			button_layout_params = new RelativeLayout.LayoutParams(m_button_width, m_button_height);

			// making view at which to align:
			if (i == 0)
			{
				belowView = m_message_view;
				button_layout_params.addRule(RelativeLayout.BELOW, belowView.getId());
			}
			else if (m_buttons.length <= 2)
			{
				button_layout_params.addRule(RelativeLayout.ALIGN_TOP, belowView.getId());
				button_layout_params.addRule(RelativeLayout.RIGHT_OF, belowView.getId());
			}
			else
			{
				button_layout_params.addRule(RelativeLayout.BELOW, belowView.getId());
			}

			button_layout_params.setMargins(m_button_margin.left, m_button_margin.top, m_button_margin.right, m_button_margin.bottom);

			button.setLayoutParams(button_layout_params);

			button.setTextColor(m_button_title_color_normal);
			button.setBackgroundColor(m_button_background_color_normal);
			button.setTypeface(m_button_title_font.typeface);
			button.setTextSize(m_button_title_font.sizeUnit, m_button_title_font.size);

			belowView = button;
		}
	}

	/**
	 * Adds 0.5 before truncating so positive values round to the nearest pixel; 44 dp at scale
	 * 2.625 gives 115.5 + 0.5 = 116.
	 */
	private int dpToPx(final int dp)
	{
		return (int)(dp * m_scale + 0.5f);
	}

	/**
	 * Timeline: the card grows 1.0 to 1.04 in 120 ms, then fades and shrinks to 0.5 over 190 ms,
	 * ending at about 310 ms. The base view starts fading at 320 ms and finishes at 520 ms, when
	 * the activity is finished.
	 */
	private void hide()
	{
		AILog.d(TAG + "#hide");

		AlphaAnimation fade_out = new AlphaAnimation(1.0f, 0);
		fade_out.setDuration(200);
		fade_out.setStartOffset(320);
		final AINotificationWindow self = this;
		fade_out.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Without fillAfter a finished animation restores the view's own alpha, so it is
				// set to 0 to keep the view from flashing back before finish takes effect.
				m_base_view.setAlpha(0.0f);
				self.finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		m_base_view.startAnimation(fade_out);

		ScaleAnimation grow = new ScaleAnimation(
			1.0f, 1.04f,
			1.0f, 1.04f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(120);
		grow.setStartOffset(0);
		grow.setInterpolator(new DecelerateInterpolator());
		grow.setAnimationListener(new ScaleAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				AnimationSet animation_set = new AnimationSet(false);

				AlphaAnimation fade_out_message = new AlphaAnimation(1.0f, 0);
				fade_out_message.setDuration(190);
				fade_out_message.setStartOffset(0);
				fade_out_message.setInterpolator(new AccelerateInterpolator());
				fade_out_message.setAnimationListener(new AlphaAnimation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation)
					{
					}
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Same reason as for the base view: keeps the card invisible once its fade
						// animation has ended.
						m_notification_view.setAlpha(0.0f);
					}
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});
				animation_set.addAnimation(fade_out_message);

				ScaleAnimation shrink_message = new ScaleAnimation(
					1.04f, 0.5f,
					1.04f, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				shrink_message.setDuration(190);
				shrink_message.setStartOffset(0);
				shrink_message.setInterpolator(new AccelerateInterpolator());
				animation_set.addAnimation(shrink_message);

				m_notification_view.startAnimation(animation_set);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		m_notification_view.startAnimation(grow);
	}

	/**
	 * Records the request and animates at once only if the message page has already loaded;
	 * otherwise onPageFinished starts _show.
	 */
	private void show()
	{
		AILog.d(TAG + "#show");

		m_toShow = true;

		if (this.m_isLoadedMessage)
		{
			_show();
		}
	}

	// METHODS:

	@Override
	public void finish()
	{
		AILog.d(TAG + "#finish");

		super.finish();
	}

	// Activity:

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent	= getIntent();
		// createIntent(context) gives no extras: the window then shows its defaults.
		Bundle extras	= (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
		AILog.d(TAG + "#onCreate: extras = " + extras);

		int buttons_style	= 0;
		String open_url		= "";

		// Each known key sets its field and any other key is ignored. type is parsed from
		// toString, so a string "2" and an integer 2 both work, while non-numeric text makes new
		// Integer throw NumberFormatException.
		Set<String> keys = extras.keySet();
		Iterator<String> iterator = keys.iterator();
		while(iterator.hasNext())
		{
			String key	= iterator.next();
			Object obj	= extras.get(key);
			String clazz = obj.getClass().getSimpleName();

			AILog.d(TAG + "#onCreate: extras: " + key + " = " + obj + " (" + clazz + ")");

			if (key.equals("title"))
			{
				m_title = AIUtils.uncheckedCast(obj);
			}
			else if (key.equals("message"))
			{
				m_message = AIUtils.uncheckedCast(obj);
			}
			else if (key.equals("buttons"))
			{
				String[] buttons = AIUtils.uncheckedCast(obj);

				for (int i = 0; i < buttons.length; i++) {
				}
			}
			else if (key.equals("type"))
			{
				buttons_style = new Integer(obj.toString());
			}
			else if (key.equals("url"))
			{
				open_url = AIUtils.uncheckedCast(obj);
			}
		}

		// Parsed even when no url extra was given; only the second button's listener uses it.
		final Uri url_uri = Uri.parse(open_url);

		// Forced false, so taps on the dimmed background do not dismiss the window and only the
		// buttons or the back key do.
		cancelable = false;

		{
			final AINotificationWindow self = this;
			// The first button is always present and only dismisses the window.
			m_buttonTitles.add("閉じる");
			m_buttonActions.add(new Button.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					AILog.d(TAG + "#onClick: view = " + view);

					// The tag holds the button's position, set when the buttons are created; here
					// it is only logged.
					int buttonIndex = AIUtils.objectToInt(((Button)view).getTag(), -1);
					AILog.d(TAG + "#onClick: buttonIndex = " + buttonIndex);

					self.hide();
				}
			});
		}

		if (buttons_style == 2)
		{
			final AINotificationWindow self = this;
			// Added only when type is 2: this button opens the url with ACTION_VIEW before
			// starting the hide animation.
			m_buttonTitles.add("詳細");
			m_buttonActions.add(new Button.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					AILog.d(TAG + "#onClick: view = " + view);

					int buttonIndex = AIUtils.objectToInt(((Button)view).getTag(), -1);
					AILog.d(TAG + "#onClick: buttonIndex = " + buttonIndex);

					Intent intent = new Intent(Intent.ACTION_VIEW, url_uri);
					self.startActivity(intent);

					self.hide();
				}
			});
		}

		final AINotificationWindow self = this;

		// The screen size is stored and logged; no layout value in onCreate reads it.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		m_screenWidth	= size.x;
		m_screenHeight	= size.y;
		AILog.d(TAG + "#onCreate: screen size = " + m_screenWidth + ", " + m_screenHeight);

		//-----------------------------------------------------

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// scaledDensity includes the user's font scale, so every dp size below grows with that
		// system setting, not only the text sizes.
		m_scale = dm.scaledDensity;
		AILog.d(TAG + "#onCreate: scale = " + m_scale);

		m_width			= 288;
		m_height		= (m_width / 16) * 9;
		AILog.d(TAG + "#onCreate: size = " + m_width + ", " + m_height);

		m_base_view_margin				= new Margin(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
		m_base_view_background_color	= AIUtils.colorByRgba(0.0f, 0.0f, 0.0f, 0.4f);
		m_notification_view_width		= dpToPx(m_width);
		m_notification_view_height		= WRAP_CONTENT;
		m_notification_view_background_color	= AIUtils.colorByRgba(0.9647f, 0.9647f, 0.9647f, 1.0f);
		m_title_label_margin			= new Margin(dpToPx(18), dpToPx(6), dpToPx(4), dpToPx(6));
		m_title_label_width				= MATCH_PARENT;
		m_title_label_height			= WRAP_CONTENT;
		m_title_view_background_color	= 0;
		m_title_font					= new Font(Typeface.DEFAULT_BOLD, 20.0f);
		m_title_color					= Color.BLACK;
		m_message_view_margin			= new Margin(dpToPx(0), dpToPx(12), dpToPx(18), dpToPx(12));
		// Card width minus the side margins; at scale 2 this is 576 - 24 - 24 = 528 px, and the
		// same value becomes the HTML viewport width.
		m_message_view_width			= m_notification_view_width - m_message_view_margin.left - m_message_view_margin.right;
		m_message_view_height			= WRAP_CONTENT;
		m_message_view_max_height		= dpToPx(215);
		m_message_font					= new Font(Typeface.DEFAULT, 16.0f);
		// The placeholders %%viewport-width%%, %%font-family%%, %%font-size%% and %%message%% are
		// replaced once the WebView has been created.
		m_message_html_template 		= "<!DOCTYPE html><html lang='ja'><head><meta charset='utf-8'><meta name='viewport' content='width=%%viewport-width%%,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'><meta name='format-detection' content='telephone=no'><style type='text/css'>*{-webkit-user-select:none;-webkit-touch-callout:none;}body{margin:0;padding:0;font-family:'%%font-family%%';font-size:%%font-size%%px;}</style></head><body><div id='contents'>%%message%%</div></body></html>";
		m_button_margin					= new Margin(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
		// Full card width; adjustViews may halve it for two buttons and adds the border widths.
		m_button_width					= m_notification_view_width - m_button_margin.left - m_button_margin.right;
		m_button_height					= dpToPx(44);
		m_button_title_color_normal		= AIUtils.colorByRgba(0.0f, 0.349f, 0.9803f, 1.0f);
		m_button_title_color_highlighted = AIUtils.colorByRgba(0.0f, 0.349f, 0.9803f, 1.0f);
		m_button_background_color_normal = 0x00000000;
		m_button_background_color_highlighted = AIUtils.colorByRgba(0, 0, 0, 0.1f);
		m_button_title_font				= new Font(Typeface.DEFAULT, 16.0f);
		m_button_corner_radius			= dpToPx(0);
		m_button_border_color			= AIUtils.colorByRgba(0.8862f, 0.8862f, 0.898f, 1.0f);
		m_button_border_width			= 1;

		// A transparent decor view leaves the base view's 40% black fill as the only dimming
		// behind the card.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

		m_base_view = new FrameLayout(this);
		m_base_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AILog.d(TAG + "#onClick: view = " + v);

				AILog.d(TAG + "#onClick: cancelable = " + self.cancelable);
				if (self.cancelable)
				{
					hide();
				}
			}
		});
		// Kept invisible until _show, so nothing appears before the message page has loaded.
		m_base_view.setAlpha(0.0f);
		setContentView(m_base_view);

		//-----------------------------------------------------
		// NotificationView:
		//-----------------------------------------------------

		m_notification_view = new RelativeLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(m_notification_view_width, m_notification_view_height, Gravity.CENTER);
		// A click listener on the card consumes taps on it, so they do not reach the base view's
		// dismiss listener.
		m_notification_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AILog.d(TAG + "#onClick: view = " + v);
			}
		});
		m_base_view.addView(m_notification_view, params);

		//-----------------------------------------------------
		// TitleLabel:
		//-----------------------------------------------------

		m_title_label = new TextView(this);
		m_title_label.setId(TITLE_LABEL_ID);
		m_title_label.setGravity(Gravity.CENTER);
		m_title_label.setText(m_title);
		m_title_label.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(m_title_label_width, m_title_label_height);
		m_notification_view.addView(m_title_label, layoutParams);

		//-----------------------------------------------------
		// MessageView:
		//-----------------------------------------------------

		m_message_view = new WebView(this);
		m_message_view.setId(MESSAGE_VIEW_ID);
		m_message_view.setBackgroundColor(Color.TRANSPARENT);
		m_message_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The font size goes in as the sp number, so 16.0f is written into the CSS as 16.0px. The
		// font family is whatever Typeface.toString returns.
		m_message_html_template = m_message_html_template.replace("%%viewport-width%%",	String.valueOf(m_message_view_width));
		m_message_html_template = m_message_html_template.replace("%%font-family%%",	m_message_font.typeface.toString());
		m_message_html_template = m_message_html_template.replace("%%font-size%%",		String.valueOf(m_message_font.size));

		// The message is inserted as raw HTML, then line breaks become <br>. Alternation tries \n,
		// then \r\n, then \r at each position, so a CRLF pair yields one <br>, not two.
		String html = m_message_html_template.replace("%%message%%", m_message);
		html = html.replaceAll("\n|\r\n|\r", "<br>");

		m_message_view.loadDataWithBaseURL(MESSAGE_URI, html, "text/html", "UTF-8", null);

		// 長押しイベントを無効にする
		m_message_view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});
		m_message_view.setLongClickable(false);

		m_adjustedMessageViewHeight = false;
		// On the first draw with a non-zero measured height, a message taller than 215 dp (430 px
		// at scale 2) is capped by fixing its layout height. Returning true lets every draw
		// proceed, and the listener stays registered but does nothing after the flag is set.
		m_message_view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw()
			{
				final int height = m_message_view.getMeasuredHeight();
				if (!m_adjustedMessageViewHeight && height != 0)
				{
					AILog.d(TAG + "#onPreDraw: m_messageView: height = " + height + ", maxHeight = " + m_message_view_max_height);

					if (height > m_message_view_max_height)
					{
						RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) m_message_view.getLayoutParams();
						layout_params.height = m_message_view_max_height;
						m_message_view.setLayoutParams(layout_params);

						AILog.d(TAG + "#onPreDraw: m_messageView: adjusted height = " + layout_params.height);
					}

					m_adjustedMessageViewHeight = true;
				}

				return true;
			}
		});

		m_message_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url)
			{
				AILog.d(TAG + "#onPageFinished: view = " + view + ", url = " + url);

				// Only the message page's own load sets the flag. show() normally runs at the end
				// of onCreate before loading ends, so this is usually where _show starts.
				if (url.equals(MESSAGE_URI))
				{
					m_isLoadedMessage = true;
					if (m_toShow) {
						_show();
					}
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url)
			{
				AILog.d(TAG + "#shouldOverrideUrlLoading: view = " + view + ", url = " + url);

				// Returning false lets the WebView load the message page itself. Any other URL,
				// such as a tapped link, is passed to an external ACTION_VIEW activity and the
				// WebView keeps the message.
				if (url.equals(MESSAGE_URI))
				{
					return false;
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					self.startActivity(intent);
					return true;
				}
			}
		});

		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(m_message_view_width, m_message_view_height);
		m_notification_view.addView(m_message_view, layout_params);

		//-----------------------------------------------------
		// ButtonViews:
		//-----------------------------------------------------

		final int m = m_buttonTitles.size();
		m_buttons = new Button[m];
		for (int i = 0; i < m; i++) {
			Button button = new Button(this);
			button.setId(BUTTON_ID + i);
			button.setText(m_buttonTitles.get(i));
			button.setBackgroundColor(Color.TRANSPARENT);

			button.setTag(new Integer(i));
			button.setOnClickListener(m_buttonActions.get(i));

			m_notification_view.addView(button);

			m_buttons[i] = button;
		}

		//-----------------------------------------------------

		adjustViews();

		// Last step of onCreate, so every view and style value is set before the entrance can
		// start.
		show();
	}

	@Override
	public void onDestroy()
	{
		AILog.d(TAG + "#onDestroy");

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		AILog.d(TAG + "#onKeyDown: keyCode = " + keyCode+ ", KeyEvent = " + event);

		// The back key always starts the hide animation, which finishes the activity when it ends;
		// cancelable is only logged here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AILog.d(TAG + "#onKeyDown: cancelable = " + cancelable);

			hide();

			return false;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause()
	{
		AILog.d(TAG + "#onPause");

		super.onPause();

		// Cancels the system exit transition, matching NO_ANIMATION in createIntent, so only the
		// hide animation is seen.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		AILog.d(TAG + "#onWindowFocusChanged: hasFocus = " + hasFocus);

		super.onWindowFocusChanged(hasFocus);
	}
}
