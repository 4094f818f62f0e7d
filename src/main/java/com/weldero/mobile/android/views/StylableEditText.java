package com.weldero.mobile.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.weldero.mobile.android.R;

/**
 * EditText whose typeface comes from an asset font named in XML, or else from a default font
 * chosen by the custom style attribute.
 */
public class StylableEditText extends AppCompatEditText {

    public static final String CUSTOM_STYLE_BOLD = "bold";
    public static final String CUSTOM_STYLE_LIGHT = "light";

    /** The listener to notify when our text is changed */
    private TextChangeListener mTextChangeListener = null;

    public StylableEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        handleAttributes(context, attrs);
    }

    public StylableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        handleAttributes(context, attrs);
    }

    /**
     * Instances created in code skip attribute handling, so they keep the inherited typeface until
     * setFont is called.
     */
    public StylableEditText(final Context context) {
        super(context);
    }

    /**
     * Handles that attributes defined in a XML for the {@link android.widget.TextView}
     *
     * @param theContext The context the view is running in, through which it can access the current theme, resources, etc.
     * @param theAttrs The attributes of the XML tag that is inflating the view.
     */
    protected void handleAttributes(final Context theContext,
                                    final AttributeSet theAttrs) {

        TypedArray a = theContext.obtainStyledAttributes(theAttrs,
                                                         R.styleable.StylableEditText);

        // Get the font from the defined XML attribute if set and load it from the
        // assets. If it is not defined, then we will use the application default
        // font for the custom style attribute
        String fontAsset = a.getString(R.styleable.StylableEditText_customEditFont);
        // An explicit font asset wins, and the style attribute is read only when no font asset is
        // given.
        if (fontAsset != null) {
            setFont(theContext,
                    fontAsset);
        } else {
            String styleAsset = a.getString(R.styleable.StylableEditText_customEditStyle);
            if (styleAsset == null) {
                setFont(theContext, theContext.getString(R.string.defaultFontRegular));
            } else {
                // Only "light" and "bold" pick their own fonts; any other value falls back to the
                // regular font, the same as no style.
                switch (styleAsset) {
                    case CUSTOM_STYLE_LIGHT:
                        setFont(theContext, theContext.getString(R.string.defaultFontLight));
                        break;

                    case CUSTOM_STYLE_BOLD:
                        setFont(theContext, theContext.getString(R.string.defaultFontBold));
                        break;

                    default:
                        setFont(theContext, theContext.getString(R.string.defaultFontRegular));
                        break;
                }
            }
        }

        // Recycled only after every attribute has been read, because the array must not be used
        // afterwards.
        a.recycle();
    }

    /**
     * Sets which typeface to use based on the asset file name
     *
     * @param theContext The context whose assets hold the font
     * @param theAssetFontName The asset path of the font
     */
    public void setFont(final Context theContext, final String theAssetFontName) {
        // The font is loaded from the assets on every call; nothing is cached here.
        Typeface typeface = Typeface.createFromAsset(theContext.getAssets(), theAssetFontName);
        setTypeface(typeface);
    }

    /**
     * Sets the listener to notify when the text changes
     *
     * @param theListener The listener who wants to know when the text changes
     */
    public void setTextChangeListener(final TextChangeListener theListener) {
        // Only one listener is kept, so a new one replaces the previous one and null removes it.
        mTextChangeListener = theListener;
    }

    @Override
    protected void onTextChanged(CharSequence text,
                                 int start,
                                 int lengthBefore,
                                 int lengthAfter) {
        // The superclass runs first, so the view's own state reflects the edit before the listener
        // sees it.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // The superclass constructor can already report text changes while this field is still
        // null, so those early changes reach no listener.
        if (mTextChangeListener != null) {
            mTextChangeListener.onTextChanged(text,
                                              start,
                                              lengthBefore,
                                              lengthAfter);
        }
    }

    /**
     * Invoked by the {@link StylableEditText} any time the text changes
     */
    public interface TextChangeListener {

        /**
         * This method is called to notify you that, after an edit, the
         * text starting at the start position has changed.
         *
         * @param  theEditedText       The source on which the edit was done.
         * @param  theStartPosition    The beginning of the range in theEditedText that was
         *                             modified.
         * @param  theLengthBefore     The length of this range before it was
         *                             changed.
         * @param  theLengthAfter      The length of this range after it was changed.
         */
        void onTextChanged(CharSequence theEditedText,
                           int theStartPosition,
                           int theLengthBefore,
                           int theLengthAfter);

    }
}
