/*
 * Tests of the case form (Step1, then FinalStep, then Saludo), the lawyer registration and the
 * fees screen. Step1 fills some of its fields from MainActivity's static inputs and passes
 * everything to FinalStep, which posts it from a background thread. A FormServer, after route() is
 * called, records each post body by URL; the expected bodies are the fields joined with | in form
 * order. Because posting is off the main thread, await polls and drains the main looper until the
 * expected effect shows up.
 */
package com.taltatix.quickvorcio.laimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import formserver.FormServer;

/** The case form, the lawyer registration and the fees screen. */
public class FormsTest extends AppTest {

    /**
     * The two addresses under which the FormServer's recorded posts are looked up.
     */
    private static final String FORM_URL = "https://forms.example/emailsender/";
    private static final String LAWYER_URL = "https://backend.example/test2/";
    /**
     * Listed in form order, with name first. The missing-field test skips index 0 because only the
     * name is typed there.
     */
    private static final int[] STEP1_FIELDS = {R.id.s1_name, R.id.s1_last_name, R.id.s1_phone, R.id.s1_dni,
            R.id.s1_address, R.id.s1_state, R.id.s1_ocupacion, R.id.s1_phone_contact, R.id.s1_email};
    private static final int[] LAWYER_FIELDS = {R.id.law_name, R.id.law_last_name, R.id.law_phone,
            R.id.law_matricula, R.id.law_state, R.id.law_email};

    /** Runs the main looper while the app's background threads work, until done or 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit. A timeout is not a failure in itself; the
        // assertion that follows reports it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static Step1 filledStep1() {
        // Step1 copies these statics into its fields, as asserted below. Address, occupation,
        // contact phone and email are not among them, so they are typed in.
        MainActivity.inputName = "Ana";
        MainActivity.inputLastName = "Paz";
        MainActivity.inputPhone = "111";
        MainActivity.inputDNI = "222";
        MainActivity.inputState = "Cordoba";
        Step1 step1 = start(Step1.class);
        assertEquals("Ana", ((EditText) step1.findViewById(R.id.s1_name)).getText().toString());
        assertEquals("Cordoba", ((EditText) step1.findViewById(R.id.s1_state)).getText().toString());
        type(step1, R.id.s1_address, "Calle 1");
        type(step1, R.id.s1_ocupacion, "Docente");
        type(step1, R.id.s1_phone_contact, "333");
        type(step1, R.id.s1_email, "ana@example.com");
        return step1;
    }

    @Test
    public void caseFormIsPostedToTheFormServerThenSaludoClosesTheTask() throws Exception {
        Step1 step1 = filledStep1();
        click(step1, R.id.next);
        FinalStep finalStep = follow(step1, FinalStep.class);
        assertEquals("Docente", ((TextView) finalStep.findViewById(R.id.t_s1_ocupacion)).getText().toString());
        assertEquals("333", ((TextView) finalStep.findViewById(R.id.t_s1_telefono_de_contacto)).getText().toString());
        try (FormServer server = new FormServer()) {
            server.route();
            click(finalStep, R.id.ready);
            // The post is done once FinalStep has started its next screen; peek leaves the intent
            // for the checks below.
            await(() -> shadowOf(finalStep).peekNextStartedActivity() != null);
            Intent saludo = shadowOf(finalStep).peekNextStartedActivity();
            assertEquals(Collections.singletonList("Ana|Paz|111|222|Calle 1|Cordoba|Docente|333|ana@example.com"),
                    server.messages(FORM_URL));
            assertEquals(Saludo.class.getName(), saludo.getComponent().getClassName());
            // NEW_TASK together with CLEAR_TASK empties the back stack, leaving Saludo as the only
            // screen.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, saludo.getFlags());
        }
        Saludo greeting = follow(finalStep, Saludo.class);
        // Saludo finishes on its own after some delay, so the test waits for it.
        await(greeting::isFinishing);
        assertTrue(greeting.isFinishing());
    }

    @Test
    public void caseFormNeedsEveryFieldAndAFailedPostShowsTheError() throws Exception {
        Step1 step1 = start(Step1.class);
        type(step1, R.id.s1_name, "Ana");
        click(step1, R.id.next);
        // With only the name typed, no screen opens and every other field shows "Necesario".
        assertNull(shadowOf(step1).getNextStartedActivity());
        assertNull(((EditText) step1.findViewById(R.id.s1_name)).getError());
        for (int i = 1; i < STEP1_FIELDS.length; i++) {
            assertEquals("Necesario", ((EditText) step1.findViewById(STEP1_FIELDS[i])).getError().toString());
        }
        step1 = filledStep1();
        click(step1, R.id.next);
        ActivityController<FinalStep> finalStep =
                Robolectric.buildActivity(FinalStep.class, started(step1, FinalStep.class)).setup();
        click(finalStep.get(), R.id.ready); // no route to the form server
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed post shows "Error Exception" and starts nothing.
        assertEquals("Error Exception", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(finalStep.get()).getNextStartedActivity());
        idle(); // back on the confirmation screen, ready to send again
        assertEquals("Ana", ((TextView) finalStep.get().findViewById(R.id.t_s1_name)).getText().toString());
    }

    @Test
    public void lawyerRegistrationReachesItsServerFieldByField() throws Exception {
        NewLawerActivity form = start(NewLawerActivity.class);
        click(form, R.id.send);
        for (int id : LAWYER_FIELDS) {
            // Submitting an empty form marks all six fields and opens nothing.
            assertEquals("Necesario", ((EditText) form.findViewById(id)).getError().toString());
        }
        assertNull(shadowOf(form).getNextStartedActivity());
        String[] values = {"Luis", "Gomez", "444", "M-55", "Salta", "luis@example.com"};
        for (int i = 0; i < values.length; i++) {
            type(form, LAWYER_FIELDS[i], values[i]);
        }
        try (FormServer server = new FormServer()) {
            server.route();
            click(form, R.id.send);
            // SaludoLawer opens and the form finishes as soon as send is clicked, before the post
            // arrives. That is why the recorded message is awaited afterwards.
            started(form, SaludoLawer.class);
            assertTrue(form.isFinishing());
            await(() -> !server.messages(LAWYER_URL).isEmpty());
            // The body is the six values joined with |, in field order.
            assertEquals(Collections.singletonList(String.join("|", values)), server.messages(LAWYER_URL));
        }
    }

    @Test
    public void feesScreenOpensTheChatAndGoesBack() {
        Honorary fees = start(Honorary.class);
        click(fees, R.id.to_chat);
        started(fees, Chat.class);
        click(fees, R.id.back);
        // The back button closes the fees screen.
        assertTrue(fees.isFinishing());
    }
}
