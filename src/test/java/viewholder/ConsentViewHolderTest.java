/*
 * Inflates dialog_consent under an AppCompat dialog theme and checks that ConsentViewHolder binds
 * every view it exposes. It also checks that the two negative-button containers are different
 * views.
 */
package viewholder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.cyrifen.sdk.R;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentViewHolderTest {

    @Test
    public void consentDialogLayoutInflatesAndBindsEveryView() {
        // The application context is wrapped so the layout inflates with an AppCompat theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        ConsentViewHolder holder = new ConsentViewHolder(View.inflate(context, R.layout.dialog_consent, null));

        assertNotNull(holder.titleView);
        assertNotNull(holder.messageView);
        assertNotNull(holder.imageView);
        assertNotNull(holder.secondaryMessageView);
        assertNotNull(holder.negativeButton);
        assertNotNull(holder.positiveButton);
        // Comparing references shows that two distinct views were found, not one view bound twice.
        assertTrue(holder.negativeButtonContainer != holder.noButtonNegativeContainer);
    }
}
