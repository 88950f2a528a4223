/*
 * Loads a sprite's frame layouts, animation sequences and bound boxes from the resource
 * "/n/<name>.hy", then draws a frame by placing pieces from up to four FrameSet parts at the
 * sprite position minus the camera. Each frame is a list of four-byte entries: part slot, image
 * index within that part, x offset and y offset. loadFrames must run before drawCurrent or
 * drawFrame. Every part slot that a frame names must first be filled with setPart.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class AnimatedSprite extends Sprite
{
	/**
	 * Part slots 0 to 3; byte 0 of each frame entry indexes this array.
	 */
	private FrameSet[] parts = new FrameSet[4];
	
	public byte[][][] frames;
	/**
	 * animations[sequence][tick] holds a frame id into frames, already expanded so every tick has
	 * its own entry.
	 */
	public short[][] animations;
	
	private int currentFrame;
	
	private int drawX;
	private int drawY;

	public final void setPart(int index, FrameSet frameSet)
	{
		// The FrameSet already in the slot is released before it is replaced.
		if(this.parts[index] != null)
		{
			this.parts[index].release();
		}

		this.parts[index] = frameSet;
	}

	public void drawCurrent(Graphics g)
	{
		// The sequence and the tick inherited from Sprite select the frame id; drawFrame takes
		// both as arguments instead.
		this.currentFrame = this.animations[this.sequence][super.frame];
		
		for(int i = 0;i < this.frames[this.currentFrame].length;i++)
		{
			this.drawX = this.x + this.frames[this.currentFrame][i][2] - PlayScreen.cameraX;
			this.drawY = this.y + this.frames[this.currentFrame][i][3] - PlayScreen.cameraY;
			
			// Masking with 255 reads the image index byte as 0 to 255 rather than as a signed
			// value.
			this.parts[this.frames[this.currentFrame][i][0]].draw(g, this.frames[this.currentFrame][i][1] & 255, this.drawX, this.drawY);
		}
	}

	public final void drawFrame(Graphics g, int sequenceId, int frameIndex, int x, int y)
	{
		this.currentFrame = this.animations[sequenceId][frameIndex];
		
		for(int i = 0;i < this.frames[this.currentFrame].length;i++)
		{
			this.drawX = x + this.frames[this.currentFrame][i][2] - PlayScreen.cameraX;
			this.drawY = y + this.frames[this.currentFrame][i][3] - PlayScreen.cameraY;

			this.parts[this.frames[this.currentFrame][i][0]].draw(g, this.frames[this.currentFrame][i][1] & 255, this.drawX, this.drawY);
		}
	}

	public final void loadFrames(String name)
	{
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/n/").append(name).append(".hy").toString()));
		
		try
		{
			this.frames = new byte[stream.readShort()][][];
			
			for(int i = 0;i < this.frames.length;i++)
			{
				this.frames[i] = new byte[stream.readByte()][4];
				
				for(int j = 0;j < this.frames[i].length;j++)
				{
					for(byte k = 0;k < 4;k++)
					{
						this.frames[i][j][k] = stream.readByte();
					}
				}
			}
			
			this.animations = new short[stream.readShort()][];
			
			for(int i = 0;i < this.animations.length;i++)
			{
				// First half holds repeat counts, second half the frame ids
				short[] spec = new short[stream.readShort()];
				
				int totalFrames = 0;
				
				for(int j = 0;j < spec.length;j++)
				{
					spec[j] = stream.readShort();
					
					if(j < spec.length >> 1) totalFrames += spec[j];
				}
				
				this.animations[i] = new short[totalFrames];
				
				int pos = 0;
				
				// Expands counts into ids: spec {2, 3, 7, 9} gives counts 2 and 3, totalFrames 5
				// and the sequence {7, 7, 9, 9, 9}.
				for(int g = 0;g < spec.length >> 1;g++)
				{
					for(int n = 0;n < spec[g];n++)
					{
						this.animations[i][pos] = spec[(spec.length >> 1) + g];
						
						pos++;
					}
				}
			}
			
			this.boundBoxes = new short[stream.readShort()][];
			
			for(int i = 0;i < this.boundBoxes.length;i++)
			{
				this.boundBoxes[i] = new short[stream.readShort()];
				
				for(int j = 0;j < this.boundBoxes[i].length;j++)
				{
					this.boundBoxes[i][j] = stream.readShort();
				}
			}
			
			// On IOException the stack trace is printed, and any arrays already assigned stay as
			// they are.
			stream.close();
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}
	}
	
	public final void release()
	{
	
	}
}
