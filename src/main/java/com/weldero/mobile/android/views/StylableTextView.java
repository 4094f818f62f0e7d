package com.weldero.mobile.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.weldero.mobile.android.R;

/**
 * TextView counterpart of StylableEditText that reads its own customFont and customStyle
 * attributes with the same fallback rules.
 */
public class StylableTextView extends AppCompatTextView {

    public static final String CUSTOM_STYLE_BOLD = "bold";
    public static final String CUSTOM_STYLE_LIGHT = "light";

    public StylableTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        handleAttributes(context, attrs);
    }

    public StylableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        handleAttributes(context, attrs);
    }

    /**
     * Instances created in code keep the inherited typeface until setFont is called.
     */
    public StylableTextView(final Context context) {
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

        TypedArray a = theContext.obtainStyledAttributes(theAttrs, R.styleable.StylableTextView);
        theAttrs.getStyleAttribute();

        // Get the font from the defined XML attribute if set and load it from the
        // assets. If it is not defined, then we will use the application default
        // font for the custom style attribute
        String fontAsset = a.getString(R.styleable.StylableTextView_customFont);
        // customFont takes precedence, and customStyle "light" or "bold" picks the matching
        // default font; anything else, or nothing, gives the regular one.
        if (fontAsset != null) {
            setFont(theContext,
                    fontAsset);
        } else {
            String styleAsset = a.getString(R.styleable.StylableTextView_customStyle);
            if (styleAsset == null) {
                setFont(theContext, theContext.getString(R.string.defaultFontRegular));
            } else {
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

        // Recycled after the last attribute read, because the array is not valid afterwards.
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
}
