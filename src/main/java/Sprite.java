/*
 * Draws a frame-animated figure cut from one sheet image, using three tables read from binary
 * resources by the static loaders. Each frame row names a part list (byte 0), a duration in paint
 * calls (byte 1) and a step (bytes 2 and 3) that move adds to the position. Each part places one
 * sheet region at an offset from x, y. paint draws the current frame and then advances the timer,
 * switching to nextAnim after the last frame, so setData and setAnimation must come before move or
 * paint.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	protected Image image;
	protected byte[][][] animations;
	protected short[][][] parts;
	protected short[][] regions;
	
	/**
	 * nextAnim starts at 0, so a finished animation goes on to animation 0 unless another is set.
	 */
	protected byte animIndex, frameCount, frameIndex, ticks, nextAnim;
	protected int x, y;
	
	protected boolean flipX = false, flipBase = false;
	
	public final void setData(Image image, byte[][][] animations, short[][][] parts, short[][] regions)
	{
		this.image = image;
		this.animations = animations;
		this.parts = parts;
		this.regions = regions;
	}
	
	public final void release()
	{
		image = null;
		animations = null;
		parts = null;
		regions = null;
	}
	
	public final void setX(int x)
	{
		this.x = x;
	}
	
	public final void setY(int y)
	{
		this.y = y;
	}
	
	public final void setNextAnim(byte nextAnim)
	{
		this.nextAnim = nextAnim;
	}
	
	/**
	 * This restarts at frame 0 even when the index is already current.
	 */
	public final void setAnimation(byte index)
	{
		animIndex = index;
		frameCount = (byte)animations[animIndex].length;
		frameIndex = 0;
		ticks = 0;
	}

	public final void move()
	{
		if (flipX == flipBase)
		{
			x += animations[animIndex][frameIndex][2];
			y += animations[animIndex][frameIndex][3];
		}
		else
		{
			// When mirrored, only the horizontal step is negated.
			x -= animations[animIndex][frameIndex][2];
			y += animations[animIndex][frameIndex][3];
		}
	}
	
	public final void paint(Graphics g)
	{
		short[][] partList;
		short regX, regY, regW, regH, xp, yp;
		int posX;
		
		// Adding 256 before the modulo turns the signed byte into 0 to 255, so -3 becomes 253.
		partList = parts[(animations[animIndex][frameIndex][0] + 256) % 256];
		
		for (int i = 0, length = partList.length; i < length; i++)
		{
			regX = regions[partList[i][0]][0];
			regY = regions[partList[i][0]][1];
			regW = regions[partList[i][0]][2];
			regH = regions[partList[i][0]][3];
				
			if (flipX == flipBase)
			{
				xp = partList[i][1];
				yp = partList[i][2];
				// The clip limits drawing to the region. For example, a region at (40,10) with
				// part offset (5,-8) on a sprite at (100,100) gives a clip at (105,92) and the
				// sheet drawn at (65,82).
				g.setClip(x + xp, y + yp, regW, regH);
				g.drawImage(image, x + xp - regX, y + yp - regY, 0);
			}
			else
			{
				// The part offset is negated and the region width subtracted, so with offset 5 and
				// width 12, posX is -17 and the part spans x-17 to x-5.
				posX = -partList[i][1] - regions[partList[i][0]][2];
				yp = partList[i][2];
				g.setClip(x + posX, y + yp, regW, regH); 
				g.drawRegion(image, regX, regY, regW, regH, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + posX, y + yp, 0);
			}
		}
		// Time advances only when painted; a duration of 0 or 1 moves on after each paint.
		ticks++;
		if ( ticks >= animations[animIndex][frameIndex][1] )
		{
			ticks = 0;
			frameIndex ++;
			if (frameIndex >= frameCount)
			{
				// With nextAnim equal to the current index, the animation loops.
				setAnimation(nextAnim);
			}
		}
	}
	
	public final int getX()
	{
		return x;
	}
	
	public final int getY()
	{
		return y;
	}
	
	public final byte getNextAnim()
	{
		return nextAnim;
	}
	
	public final byte getAnimation()
	{
		return animIndex;
	}
	
	public final static short[][] loadRegions(String path)
	{
		short[][] regions = null;
		
		try
		{
			InputStream in = "".getClass().getResourceAsStream(path);
			DataInputStream din = new DataInputStream(in);
			
			// Each loader first skips a 20-byte header.
			din.skip(20);
			
			//--- Load regions ---
			
			int length = (din.readByte() & 0xff) | (din.readByte() << 8);
			// The count is a little-endian 16-bit value, so bytes 0x2C and 0x01 give 300. Each
			// region is four such values: x, y, width and height.
			regions = new short[length][4];
			
			for (int i = 0; i < length; i++)
				for (int j = 0; j < 4; j++)
					regions[i][j] = (short)((din.readByte() & 0xff) | (din.readByte() << 8));
			
			din.close();
			
		}
		catch (Exception e)
		{
			// On a read failure, the error is printed and whatever was built so far, or null, is
			// returned.
			e.printStackTrace();
		}
		
		return regions;
	}
	
	public final static short[][][] loadParts(String path)
	{
		short[][][] parts = null;
		
		try
		{
			InputStream in = "".getClass().getResourceAsStream(path);
			DataInputStream din = new DataInputStream(in);
			
			din.skip(20);
			
			//--- Load parts ---
			
			int
			length = (din.readByte() & 0xff) | (din.readByte() << 8),
			subLength = 0;
			
			parts = new short[length][][];
			
			for (int i = 0; i < length; i++)
			{
				// Each list starts with a one-byte count, then three little-endian shorts per
				// part: region index, x offset and y offset.
				subLength = din.readByte();
				parts[i] = new short[subLength][3];
				
				for (int j = 0; j < subLength; j++)
					for (int k = 0; k < 3; k++)
						parts[i][j][k] = (short)((din.readByte() & 0xff) | (din.readByte() << 8));
			}
			
			din.close();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return parts;
	}
	
	public final static byte[][][] loadAnimations(String path)
	{
		byte[][][] animations = null;
		
		try
		{
			InputStream in = "".getClass().getResourceAsStream(path);
			DataInputStream din = new DataInputStream(in);
			
			din.skip(20);
			
			//--- Load animations ---
			
			int
				length = (din.readByte() & 0xff) | (din.readByte() << 8),
				subLength = 0;
			
			animations = new byte[length][][];
			
			for (int i = 0; i < length; i++)
			{
				// Each animation has a 20-byte block before its frame count and 5 more bytes after
				// it.
				din.skip(20);
				subLength = din.readByte();
				
				animations[i] = new byte[subLength][12];
				
				din.skip(5);
				
				for (int j = 0; j < subLength; j++)
				{
					animations[i][j][0] = din.readByte();
					animations[i][j][1] = din.readByte();
					
					// Each of the ten values after the first two bytes is followed by a skipped
					// byte, so every frame takes 22 bytes.
					for (int k = 2; k < 12; k++)
					{
						animations[i][j][k] = din.readByte();
						din.skip(1);
					}
				}
			}
			
			din.close();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return animations;
	}
}
