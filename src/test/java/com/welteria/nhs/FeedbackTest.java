/*
 * Drives the Feedback form against the ContentServer that Phone starts. Each test opens the form
 * through the main screen's options menu, fills it in, taps submit and waits for the toast. It
 * then checks what the server received and whether the form closed. The last test swaps in a
 * silent socket to check that sending runs off the tapping thread and that a failed send keeps the
 * form open.
 */
package com.welteria.nhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends Phone {
	@Before
	public void forget() {
		// The server's message list lives for the whole class, so it is emptied before each test
		// and the size checks count only that test's sends.
		server.messages().clear();
	}

	/** Opens Feedback as the options menu does and fills in name, email and notes. */
	static Feedback open(String notes) {
		AntibioticGuidelinesActivity main = ScreensTest.open(AntibioticGuidelinesActivity.class, new Intent());
		// Item 101 is the Feedback entry of the options menu, and choose returns the intent that
		// the menu would start.
		Feedback form = ScreensTest.open(Feedback.class, ScreensTest.choose(main, 101));
		type(form, R.id.fbname, "Ann Jones");
		type(form, R.id.fbemail, "ann@surgery.example");
		type(form, R.id.fbnotes, notes);
		return form;
	}

	static void type(Feedback form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** Waits for the toast that tells how the submit went. */
	static void toast() throws InterruptedException {
		// Polls every 20 ms for up to 5 s and runs queued main-looper work on each pass, so a
		// result posted from the sending thread can show its toast. On timeout it returns without
		// error and leaves the following assertion to fail.
		for (long end = System.currentTimeMillis() + 5000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void submit(Feedback form) throws InterruptedException {
		form.findViewById(R.id.btnSubmit).performClick();
		toast();
	}

	@Test
	public void emailContactSendsTheMessage() throws Exception {
		Feedback form = open("Please add dental infections.");
		form.findViewById(R.id.emailbut).performClick();
		submit(form);
		assertEquals(1, server.messages().size());
		String sent = server.messages().get(0);
		assertTrue(sent, sent.contains("Name : Ann Jones"));
		assertTrue(sent, sent.contains("Email : ann@surgery.example"));
		assertTrue(sent, sent.contains("Preferred Contact : Email"));
		assertTrue(sent, sent.contains("Notes : Please add dental infections."));
		assertTrue(form.isFinishing());
		assertEquals("Your feedback has been submitted for review. Thank you.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callContactAsksWhenToCall() throws Exception {
		Feedback form = open("Call me about the UTI page.");
		form.findViewById(R.id.callbut).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.fbcontact).getVisibility());
		type(form, R.id.fbcontact, "Mornings");
		submit(form);
		String sent = server.messages().get(0);
		assertTrue(sent, sent.contains("Preferred Contact : Telephone"));
		assertTrue(sent, sent.contains("When To Call : Mornings"));
	}

	@Test
	public void missingNotesSendsNothing() throws Exception {
		Feedback form = open("");
		submit(form);
		assertEquals("Please ensure all fields are complete before submitting.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.messages().size());
		assertFalse(form.isFinishing());
	}

	@Test
	public void sendingWaitsOffTheScreenAndAFailedSendKeepsTheForm() throws Exception {
		Feedback form = open("Please add dental infections.");
		ServerSocket silent = Phone.silent();
		try {
			// Clicking from a separate thread shows whether the click returns within one second
			// while the silent socket holds the request open.
			Thread tap = new Thread(() -> form.findViewById(R.id.btnSubmit).performClick());
			tap.start();
			tap.join(1000);
			assertFalse("submit held up the screen", tap.isAlive());
			// Closing the silent socket breaks the pending connection, so the send fails and the
			// failure toast is awaited.
			silent.close();
			toast();
			assertEquals("Your feedback could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
			assertFalse(form.isFinishing());
		} finally {
			Phone.answer(silent);
		}
	}
}
