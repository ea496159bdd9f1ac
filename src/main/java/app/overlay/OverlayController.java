package app.overlay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.lannotia.remotecontrol.overlay.OverlayService;
import com.att.rs.R;

import app.packets.BrushCodec;
import app.packets.DismissCodec;
import app.packets.PaintCodec;
import app.packets.PaintStyleCodec;
import app.packets.StrokeCodec;

import app.support.WaitSignal;

import logging.Logger;
import app.bearer.IncomingMessage;
import tool.service.ServiceHost;

/**
 * Routes overlay drawing messages of types 45 and 47 to 50 to the bound OverlayService. Drawing
 * messages are dropped without notice while no binder is held, and only getOverlay() starts a
 * bind.
 */
public class OverlayController
{
  ServiceHost host;

  private OverlayService.OverlayBinder overlay = null;
  private OverlayConnection connection;
  private WaitSignal overlayClient;

  // Passed to each block's scaleBy() before its coordinates are read.
  private int scalePercent = 50;

  public OverlayController(ServiceHost host)
  {
    this.host = host;
    this.connection = new OverlayConnection();
  }

  /**
   * Drawings are removed while the binder is still held. Android throws IllegalArgumentException
   * when the connection is not bound, so calling this twice, or before any bind, is harmless. The
   * overlay field is left as it is.
   */
  public void disconnect()
  {
    if (overlay != null)
      overlay.removeAll();

    try
    {
      host.getContext().unbindService(connection);
    }
    catch (IllegalArgumentException ignored) {}
  }

  /**
   * Returns the overlay id carried by an overlay message, or 0 for any other message type.
   */
  public int readValue(IncomingMessage incoming)
  {
    // Each cast depends on the type codes registered in MessageRegistry: 45 Dismiss, 47 Brush, 48
    // Stroke, 49 Paint, 50 PaintStyle.
    switch (incoming.getType())
    {
      case 49:
        return ((PaintCodec.PaintBlock) incoming).getOverlayPage();
      case 47:
        return ((BrushCodec.BrushBlock) incoming).getOverlayPage();
      case 45:
        return ((DismissCodec.DismissBlock) incoming).getOverlayId();
      case 48:
        return ((StrokeCodec.StrokeBlock) incoming).getOverlayPage();
      case 50:
        return ((PaintStyleCodec.PaintStyleBlock) incoming).getOverlayPage();
      default:
        return 0;
    }
  }

  /**
   * Blocks the caller in await(15000) until onServiceConnected signals, and returns null if no
   * binder arrived in time. Android delivers ServiceConnection callbacks on the main thread, so
   * this must be called from another thread.
   */
  public OverlayService.OverlayBinder getOverlay()
  {
    if (overlay == null)
    {
      // A fresh signal is made before binding, so the connection callback releases this wait and
      // not an older one.
      overlayClient = new WaitSignal();
      Intent intent = new Intent();
      intent.setClass(host.getContext(), OverlayService.class);
      host.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
      overlayClient.await(15000);
    }

    return overlay;
  }

  public void dispatchCommand(IncomingMessage incoming)
  {
    switch (incoming.getType())
    {
      // Acts only when the status byte is 0. Id -1 clears every drawing, and any other id removes
      // one. Any exception, including a failed cast, is logged and not rethrown.
      case 45:
        try
        {
          DismissCodec.DismissBlock block = (DismissCodec.DismissBlock) incoming;
          if (block.getStatus().getValue().byteValue() == 0)
          {
            if (overlay != null)
            {
              if (block.getOverlayId() == -1)
                overlay.removeAll();
              else
                overlay.remove(block.getOverlayId());

              host.getContext().unbindService(connection);
              // Unbound, the service may go; the next drawing binds again.
              overlay = null;
            }
          }
        }
        catch (Exception error)
        {
          Logger.logException(error);
        }

        break;
      // Only stroke flag 1 with stroke width 1 draws anything: the arrow bitmap at the scaled
      // point. Every other combination is ignored.
      case 50:
        if (overlay != null)
        {
          PaintStyleCodec.PaintStyleBlock block = (PaintStyleCodec.PaintStyleBlock) incoming;

          if (block.getStrokeFlag() == 1)
          {
            if (block.getStrokeWidth() == 1)
            {
              Bitmap image = BitmapFactory.decodeResource(host.getContext().getResources(), R.drawable.arrow1);

              overlay.getLayer(block.getOverlayPage()).drawBitmap(image,
                  block.scaleBy(scalePercent).x.getValue().floatValue(),
                  block.scaleBy(scalePercent).y.getValue().floatValue(),
                  block.buildPaint());
            }
          }
        }

        break;
      // Path steps for a layer must arrive in order. Style 1 starts the path, 2 extends it, and 3
      // finishes it with the block's paint. Other styles are ignored.
      case 49:

        if (overlay != null)
        {
          PaintCodec.PaintBlock block = (PaintCodec.PaintBlock) incoming;

          if (block.getStrokeFlag() == 1)
          {
            if (block.getStrokeStyle() == 1)
            {
              overlay.getLayer(block.getOverlayPage()).startPath(block.scaleBy(scalePercent).x.getValue().floatValue(),
                  block.scaleBy(scalePercent).y.getValue().floatValue());
            }
            else
            if (block.getStrokeStyle() == 2)
            {
              overlay.getLayer(block.getOverlayPage()).extendPath(block.scaleBy(scalePercent).x.getValue().floatValue(),
                  block.scaleBy(scalePercent).y.getValue().floatValue());
            }
            else if (block.getStrokeStyle() == 3)
            {
              overlay.getLayer(block.getOverlayPage()).finishPath(block.scaleBy(scalePercent).x.getValue().floatValue(),
                  block.scaleBy(scalePercent).y.getValue().floatValue(),
                  block.buildPaint());
            }
          }
        }
        break;
      // Mode 3 passes width and height unscaled, and only the colour comes from the scaled block.
      // Mode 2 draws at the scaled x and y. Other modes are ignored.
      case 47:

        if (overlay != null)
        {
          BrushCodec.BrushBlock block = (BrushCodec.BrushBlock) incoming;
          if(block.getMode() == 3)
          {
            overlay.getLayer(block.getOverlayPage()).drawBox(
                    block.scaleBy(scalePercent).toRectF(),
                    (float) block.getWidth(),
                    (float) block.getHeight(),
                    block.getFillFlag());
          }
          else if(block.getMode() == 2)
          {
            overlay.getLayer(block.getOverlayPage()).drawCircle(
                    block.scaleBy(scalePercent).x.getValue().floatValue(),
                    block.scaleBy(scalePercent).y.getValue().floatValue(),
                    block.getStrokeSize(),
                    block.getFillFlag());
          }
          else if(block.getMode() == 1)
          {
            overlay.getLayer(block.getOverlayPage()).drawArea(
                    block.scaleBy(scalePercent).toRectF(),
                    block.getFillFlag());
          }
        }
        break;
      // Flag 2 draws a rectangle from the four scaled edges, flag 3 an outline, and flag 1 a
      // filled shape. Other flags are ignored.
      case 48:

        if (overlay != null)
        {
          StrokeCodec.StrokeBlock block = (StrokeCodec.StrokeBlock) incoming;

          if (block.getStrokeFlag() == 2)
          {
            overlay.getLayer(block.getOverlayPage()).drawRect(block.scaleBy(scalePercent).left.getValue().floatValue(),
                block.scaleBy(scalePercent).top.getValue().floatValue(),
                block.scaleBy(scalePercent).right.getValue().floatValue(),
                block.scaleBy(scalePercent).bottom.getValue().floatValue(),
                block.buildPaint()
            );
          }
          else if (block.getStrokeFlag() == 3)
          {
            overlay.getLayer(block.getOverlayPage()).drawOutline(
                block.scaleBy(scalePercent).toRectF(),
                block.buildPaint());
          }
          else if (block.getStrokeFlag() == 1)
          {
            overlay.getLayer(block.getOverlayPage()).drawFilled(
                block.scaleBy(scalePercent).toRectF(),
                block.buildPaint());
          }
        }
        break;
    }
  }

  /**
   * Sets the value passed to scaleBy() when coordinates are read from a command.
   */
  public void setPageIndex(int index)
  {
    // Applies only to commands dispatched after this call.
    this.scalePercent = index;
  }

  private class OverlayConnection implements ServiceConnection
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Binders of any other type are ignored, which leaves the waiter to time out.
      if (service instanceof OverlayService.OverlayBinder)
      {
        overlay = (OverlayService.OverlayBinder) service;
        if (overlayClient != null)
          overlayClient.signalAll();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Clears the binder only when the lost component's class name matches OverlayService,
      // ignoring case.
      if (name.getClassName().equalsIgnoreCase(OverlayService.class.getCanonicalName()))
        overlay = null;
    }
  }
}
