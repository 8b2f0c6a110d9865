/*
 * onCreate opens one writable database, kept until onDestroy, then wires the pad and buttons and
 * shows the summary. Done checks for a stroke and a name, serialises the pad's strokes and size
 * through SignatureData, and records the delivery of every order from GetOrders. GetOrders and
 * GetSummary are the hooks a subclass overrides to sign for several orders, and both run after the
 * database is open.
 */
package com.jaldedor.ccmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Signature capture for a delivery. Started with the extras OrderNo, loc (latitude, longitude) and
 * Pieces. The signer draws on the pad and the driver enters who signed; Done delivers the order
 * with the signature and that name and answers RESULT_OK with "status" = "done". Cancel answers
 * RESULT_CANCELED.
 */
public class CaptureSignature extends Activity {

	/**
	 * Opened in onCreate, used by Done and by overriding GetSummary methods, and closed in
	 * onDestroy.
	 */
	protected CCMobileDBHelper mOpenHelper;
	protected SQLiteDatabase db;
	Pad pad;
	EditText edtSignedBy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_signature);

		// Must be open before the summary text is set, since an overriding GetSummary queries the
		// database.
		mOpenHelper = new CCMobileDBHelper(getApplicationContext());
		db = mOpenHelper.getWritableDatabase();

		pad = (Pad) findViewById(R.id.signaturePad);
		edtSignedBy = (EditText) findViewById(R.id.edtSignedBy);
		((TextView) findViewById(R.id.txtSignatureInfo)).setText(GetSummary());

		findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clear drops every stroke, so Done refuses until the signer draws again.
				pad.Clear();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No result data is sent and nothing is written.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Done();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	/**
	 * The orders this signature delivers; none when started without an order, as the sample does.
	 */
	protected String[] GetOrders() {
		String orderNo = getIntent().getStringExtra("OrderNo");
		// A missing extra gives null, which becomes an empty array rather than a null entry.
		return orderNo == null ? new String[0] : new String[] { orderNo };
	}

	protected String GetSummary() {
		String orderNo = getIntent().getStringExtra("OrderNo");
		// Example: OrderNo "5003" and Pieces 2 give "Order #5003   Pieces: 2". Without an order
		// number only "Pieces: 2" shows, and a missing Pieces shows 0.
		return (orderNo == null ? "" : "Order #" + orderNo + "   ") + "Pieces: " + getIntent().getIntExtra("Pieces", 0);
	}

	private void Done() {
		String name = edtSignedBy.getText().toString().trim();
		// Both checks apply: a name with no stroke, or a stroke with no name, gets the toast and
		// the screen stays open.
		if (pad.lines.isEmpty() || name.length() == 0) {
			Toast.makeText(this, "Sign on the pad and enter the name of who signed.", Toast.LENGTH_LONG).show();
			return;
		}

		SignatureData signature = new SignatureData();
		signature.setLines(pad.lines);
		signature.setWidth(pad.getWidth());
		signature.setHeight(pad.getHeight());
		// The bytes become text in the platform's default charset, and this one string is stored
		// with every order.
		String signatureText = new String(signature.getBytes());

		// Passed on as given; getFloatArrayExtra gives null when the caller set no loc.
		float[] loc = getIntent().getFloatArrayExtra("loc");
		// Every order gets the same signature, location and name. An empty list delivers nothing
		// but still answers RESULT_OK.
		for (String orderNo : GetOrders()) {
			mOpenHelper.DeliverOrderSingle(db, orderNo, loc, signatureText, name);
		}

		setResult(RESULT_OK, new Intent().putExtra("status", "done"));
		finish();
	}

	/**
	 * The signing area: each stroke, from finger down to finger up, is a list of Points.
	 */
	public static class Pad extends View {
		/**
		 * Done reads this directly through pad.lines; empty means nothing was signed.
		 */
		final ArrayList<ArrayList<Points>> lines = new ArrayList<ArrayList<Points>>();
		/**
		 * The stroke style draws each path as a 4-pixel line instead of filling it.
		 */
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * One Path is reused for every stroke on every frame; onDraw resets it before each stroke
		 * so that strokes are not joined.
		 */
		private final Path path = new Path();

		public Pad(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
		}

		void Clear() {
			lines.clear();
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// getActionMasked strips the pointer index from the action, so only these three
			// actions drive strokes.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Each down opens an empty stroke. With no break, the case falls through so that
				// the down point itself is added.
				lines.add(new ArrayList<Points>());
				// the touch point starts the new stroke
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// A move or up that arrives with no stroke recorded, as after Clear, is dropped
				// instead of failing on get(-1).
				if (!lines.isEmpty()) {
					lines.get(lines.size() - 1).add(new Points(event.getX(), event.getY()));
					invalidate();
				}
				// Returning true keeps the rest of the gesture's move and up events coming to this
				// view.
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Every stroke is redrawn on each invalidate. The first point moves the pen and each
			// later point adds a straight segment, so a one-point stroke adds no segment.
			for (ArrayList<Points> line : lines) {
				path.reset();
				for (int i = 0; i < line.size(); i++) {
					if (i == 0) {
						path.moveTo(line.get(i).getX(), line.get(i).getY());
					} else {
						path.lineTo(line.get(i).getX(), line.get(i).getY());
					}
				}
				canvas.drawPath(path, paint);
			}
		}
	}
}
