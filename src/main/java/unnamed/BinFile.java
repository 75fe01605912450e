/*
 * Reads an indexed resource file whose first byte k shifts everything after it: the entry count is
 * stored plus k, offset i is stored plus k*i, and each data byte is stored plus k, so every read
 * subtracts the shift back out. Offsets are cumulative, so entry i spans offsets[i] up to
 * offsets[i+1]. Entries can be preloaded into one byte array and turned into images through an
 * optional least-recently-used cache. They can also be streamed in order with readImage, after
 * construction or after openEntry repositions the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class BinFile
{
	private DataInputStream stream;
	private String fileName;
	private int currentIndex;
	private int entryCount = 0;
	private int preloadCount = 0;
	private byte[] data;
	private int[] offsets;
	private int byteOffset = 0;
	public Image image;
	private short cacheSize = 0;
	private Image[] cachedImages;
	private short[] cachedIds;
	/**
	 * The four cache arrays are parallel, one element per slot; lastUsed holds each slot's rank,
	 * where 0 is the least recently used.
	 */
	private short[] lastUsed;
	private byte[] cachedTypes;
	
	
	/**
	 * The cache is built only when preloadCount is also positive, because readHeader returns
	 * before reaching it otherwise.
	 */
	public BinFile(String path, int preloadCount, int cacheSize)
	{
		this.fileName = path;
		this.preloadCount = preloadCount;
		this.cacheSize = (short) cacheSize;
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + path));
		this.readHeader();
		Log.log("Open", "Bin Files " + path + " OK");
	}//end function
	
	
	/**
	 * Loads every entry into data and closes the stream; with cacheSize 0, getImage decodes again
	 * on each call.
	 */
	public BinFile(String path) throws IOException
	{
		this.fileName = path;
		this.preloadCount = 0;
		this.cacheSize = 0;
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + path));
		this.readHeader();
		// The last offset is used as the total byte length of all entries.
		this.data = new byte[this.offsets[this.entryCount - 1]];
		this.stream.readFully(this.data);
		// removes the per-byte shift of k, as readHeader does for preloaded entries
		for (int i = 0; i < this.data.length; ++i)
		{
			this.data[i] -= (byte) this.byteOffset;
		}//end for
		this.currentIndex = 0;
		this.stream.close();
		Log.log("Open", "Bin Files " + path + " OK");
	}//end function
	
	
	/**
	 * Indexes outside 0 to entryCount-1 give -1 instead of throwing.
	 */
	public int getOffset(int idx)
	{
		if (idx >= 0 && idx < this.entryCount)
		{
			return this.offsets[idx];
		}//end if
		return -1;
	}//end function
	
	
	public byte[] getData()
	{
		return this.data;
	}//end function
	
	
	private void readHeader()
	{
		try
		{
			this.currentIndex = 0;
			// the first header byte shifts every stored value
			this.byteOffset = this.stream.readUnsignedByte();
			// Example: with k = 3 and a stored count of 13, entryCount is 10, and a stored offset
			// of 106 for entry 2 becomes 100.
			this.entryCount = this.stream.readUnsignedShort() - this.byteOffset;
			this.offsets = new int[this.entryCount];
			for (int i = 0; i < this.entryCount; ++i)
			{
				this.offsets[i] = this.stream.readInt() - this.byteOffset * i;
			}//end for
			if (this.preloadCount <= 0)
			{
				return;
			}//end if
			// Reads up to offsets[preloadCount], which is entries 0 to preloadCount-1, so
			// preloadCount must be below entryCount.
			this.data = new byte[this.offsets[this.preloadCount]];
			this.stream.readFully(this.data);
			for (int i = 0; i < this.data.length; ++i)
			{
				this.data[i] -= (byte) this.byteOffset;
			}//end for
			if (this.cacheSize > 0)
			{
				this.cachedImages = new Image[this.cacheSize];
				this.cachedIds = new short[this.cacheSize];
				this.lastUsed = new short[this.cacheSize];
				this.cachedTypes = new byte[this.cacheSize];
				this.resetCache();
			}//end if
			// The stream now sits at the first entry that was not preloaded, so readImage
			// continues from there.
			this.currentIndex = this.preloadCount;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}//end try/catch
	}//end function
	
	
	public DataInputStream openEntry(final int index) throws IOException
	{
		this.closeStream();
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.fileName));
		// The header is one shift byte, a two-byte count and four bytes per offset. Example: 10
		// entries and an offset of 100 skip 40 + 3 + 100 = 143 bytes.
		this.stream.skip((this.entryCount << 2) + 3 + this.offsets[index]);
		this.currentIndex = index;
		return this.stream;
	}//end function
	
	
	public void closeStream()
	{
		try
		{
			this.stream.close();
		}
		catch (Exception ex)
		{
		}//end try/catch
		this.stream = null;
	}//end function
	
	
	public Image readImage()
	{
		try
		{
			Log.log("loadImageFromRawData", this.currentIndex);
			Image image = null;
			// Needs currentIndex + 1 < entryCount; an empty entry reads nothing and returns null,
			// but still advances the index.
			final int dataLen = this.offsets[this.currentIndex + 1] - this.offsets[this.currentIndex];
			if (dataLen > 0)
			{
				final byte[] data = new byte[dataLen];
				this.stream.readFully(data);
				for (int j = 0; j < data.length; ++j)
				{
					data[j] -= (byte) this.byteOffset;
				}//end for
				image = Image.createImage(data, 0, data.length);
			}//end if
			++this.currentIndex;
			return image;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}//end try/catch
	}//end function
	
	
	private short findCacheSlot(final int id, final byte type)
	{
		for (short i = 0; i < this.cacheSize; ++i)
		{
			if (this.cachedIds[i] == id && this.cachedTypes[i] == type)
			{
				return i;
			}//end if
		}//end for
		// On a miss the slot ranked 0 is replaced, since ranks stay a permutation of 0 to
		// cacheSize-1.
		short oldestSlot = 0;
		for (short i = 0; i < this.cacheSize; ++i)
		{
			if (this.lastUsed[i] == 0)
			{
				oldestSlot = i;
				break;
			}//end if
		}//end for
		this.cachedImages[oldestSlot] = this.decodeImage(id, type);
		this.cachedIds[oldestSlot] = (short) id;
		this.cachedTypes[oldestSlot] = type;
		return oldestSlot;
	}//end function
	
	
	public void resetCache()
	{
		this.image = null;
		if (this.cacheSize == this.preloadCount)
		{
		}//end if
		for (short i = 0; i < this.cacheSize; ++i)
		{
			this.cachedIds[i] = -1;
			// Ranks start in slot order, so slot 0 is the first to be replaced.
			this.lastUsed[i] = i;
			this.cachedTypes[i] = -1;
			this.cachedImages[i] = null;
		}//end for
	}//end function
	
	
	/**
	 * Frees the cached images, as resetCache does.
	 */
	public void release()
	{
		this.resetCache();
	}//end function
	
	
	public Image getTypedImage(final int idx, final byte type)
	{
		return this.loadCachedImage(idx, type);
	}//end function
	
	
	public Image getImage(final int idx)
	{
		if (this.preloadCount == this.cacheSize)
		{
		}//end if
		return this.loadCachedImage(idx, (byte) (-1));
	}//end function
	
	
	private Image loadCachedImage(final int idx, final byte type)
	{
		this.image = null;
		if (this.cacheSize > 0)
		{
			final short slot = this.findCacheSlot(idx, type);
			// The used slot goes to rank cacheSize and every rank above its old one drops by one,
			// keeping all ranks distinct. Example: ranks [0,1,2] with slot 1 used become [0,3,2],
			// then [0,2,1].
			final short removed = this.lastUsed[slot];
			this.lastUsed[slot] = this.cacheSize;
			for (short j = 0; j < this.cacheSize; ++j)
			{
				if (this.lastUsed[j] > removed)
				{
					--this.lastUsed[j];
				}//end if
			}//end for
			this.image = this.cachedImages[slot];
		}
		else
		{
			this.image = this.decodeImage(idx, type);
		}//end if
		return this.image;
	}//end function
	
	
	private Image decodeImage(final int idx, final byte type)
	{
		Image result = null;
		try
		{
			final int start = this.offsets[idx];
			final int len = this.offsets[idx + 1] - this.offsets[idx];
			// An empty entry returns null without decoding.
			if (len == 0)
			{
				return null;
			}//end if
			// A negative type passes the array region straight to Image.createImage; other types
			// copy the bytes out for ImageDecoder.
			if (type < 0)
			{
				result = Image.createImage(this.data, start, len);
			}
			else
			{
				final byte[] bytes = new byte[len];
				System.arraycopy(this.data, start, bytes, 0, len);
				// Type 100 uses the plain decoder. Other non-negative types index GameMain.palettes,
				// whose mode picks the colour pair.
				if (type == 100)
				{
					result = ImageDecoder.decode(bytes);
				}
				else if (GameMain.palettes[type].mode == 0)
				{
					result = ImageDecoder.decode(bytes, GameMain.palettes[type].fromColors, GameMain.palettes[type].toColors);
				}
				else
				{
					result = ImageDecoder.decode(bytes, GameMain.palettes[type].altFromColors, GameMain.palettes[type].altToColors);
				}//end if
			}//end if
		}
		catch (Exception ee)
		{
			// Any decode failure is logged and the method returns null.
			Log.log("ERR " + this.fileName, "createRawTemp @ " + idx);
		}//end try/catch
		return result;
	}//end function
	
	
	public int readIntAt20(final int idx)
	{
		if (idx >= this.preloadCount)
		{
			return 0;
		}//end if
		final int start = this.offsets[idx];
		// Big-endian int from bytes 20 to 23 of a preloaded entry; entries at or past preloadCount
		// give 0.
		return (0xFF & this.data[start + 23]) | (0xFF & this.data[start + 22]) << 8 | (0xFF & this.data[start + 21]) << 16 | (0xFF & this.data[start + 20]) << 24;
	}//end function
	
	
	public int readIntAt16(final int idx)
	{
		if (idx >= this.preloadCount)
		{
			return 0;
		}//end if
		final int start = this.offsets[idx];
		// Same as readIntAt20, but from bytes 16 to 19.
		return (0xFF & this.data[start + 19]) | (0xFF & this.data[start + 18]) << 8 | (0xFF & this.data[start + 17]) << 16 | (0xFF & this.data[start + 16]) << 24;
	}//end function
	
	
	/**
	 * Casting to the type parameter lets any Throwable, checked ones included, escape without
	 * being declared; the return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T
	{
		throw (T) x;
	}
}//end class
