/*
 * Converts dp values to pixels using the Context's display metrics.
 */
package br.com.fenvofen.fenvofen;

import android.content.Context;
import android.util.TypedValue;

public class TransformerClass {
    private Context context;

    public TransformerClass(Context context){
        this.context = context;
    }

    /**
     * The cast truncates, so 3 dp at density 1.5 gives 4.
     */
    public int dpToPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
