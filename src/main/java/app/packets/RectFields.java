package app.packets;

import android.graphics.RectF;
import app.fields.DoubleValue;

// a helper class to store and manage rectangle values
public final class RectFields {
	
	public DoubleValue left = new DoubleValue();
	public DoubleValue top = new DoubleValue();
	public DoubleValue right = new DoubleValue();
	public DoubleValue bottom = new DoubleValue();
	// a point is the rectangle's first corner
	public final DoubleValue x = left;
	public final DoubleValue y = top;
	
	// convert to a RectF
	public RectF toRectF() {
		// Each edge narrows from double to float and may lose precision.
		return new RectF(
				left.getValue().floatValue(), 
				top.getValue().floatValue(), 
				right.getValue().floatValue(), 
				bottom.getValue().floatValue());
	}
	
	// divide each edge by the given percentage
	public RectFields scaled(int percent) {
		// Builds a new instance; this one is left unchanged. Example: percent 50 divides by 0.5,
		// so left 10 becomes 20. Percent 0 gives Infinity or NaN, not an exception.
		RectFields fields = new RectFields();
		fields.left.setValue( (double) this.left.getValue() / (percent / 100.0F) );
		fields.right.setValue( (double) this.right.getValue() / (percent / 100.0F) );
		fields.top.setValue( (double) this.top.getValue() / (percent / 100.0F) );
		fields.bottom.setValue( (double) this.bottom.getValue() / (percent / 100.0F) );		
		return fields;
	}
	
}
