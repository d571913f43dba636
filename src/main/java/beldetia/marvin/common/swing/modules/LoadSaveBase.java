package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.Encoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * The write helpers report I/O failures through molPanel, so it must be set before any of them is
 * called.
 */
public abstract class LoadSaveBase {
	/**
	 * The current {@link MolPanel} or <code>null</code>
	 */
	protected MolPanel molPanel = null;

	/**
	 * Write the given text into the given file.
	 * Uses the line separator returned by
	 * <code>System.getProperty("line.separator")</code>.
	 */
	protected boolean simpleWrite(File file, String text, boolean append) {
		return simpleWrite(file,text,append,System.getProperty("line.separator"));
	}

	/**
	 * Write the given text into the given file.
	 * Every '\n' is replaced with lineSeparator.
	 */
	protected boolean simpleWrite(File file, String text, boolean append,String lineSeparator) {

		try(OutputStreamWriter writer =
				   	new OutputStreamWriter(new FileOutputStream(file.getPath(),append),
				Encoding.DEFAULT.name())){
			int current = 0;

			// A null text leaves the file empty in overwrite mode and unchanged in append mode.
			// Every line gets a separator, including the last: "a\nb" and "a\nb\n" both become
			// "a", sep, "b", sep, and "" becomes one separator.
			if(text != null)
				do{
					int lineFeed = text.indexOf('\n', current);

					if(lineFeed == -1)
						lineFeed = text.length();

					writer.write(text.substring(current,lineFeed));
					writer.write(lineSeparator);
					current = lineFeed + 1;
				} while(current < text.length());

			writer.close();
			return true;
		}catch(IOException ex) {
			molPanel.getErrorDisplay().
				error("Cannot write file " + file.getPath(), ex);
			return false;
		}
	}

	/**
	 * Write the the given byte array into the given file without
	 * modifying it.
	 * @return <code>true</code> if the process is successful,
	 * <code>false</code> if an error occured.
	 */
	protected boolean simpleWrite(File file, byte[] array,boolean append) {

		try(OutputStream writer = new FileOutputStream(file.getPath(),append)){

			// A null array only creates the file, or leaves it as it was in append mode.
			if(array != null)
			 writer.write(array);

			writer.close();
			return true;
		}catch(IOException ex) {
			molPanel.getErrorDisplay().
				error("Cannot write file " + file.getPath(), ex);
			return false;
		}
	}

	/**
	 * Replace the data between the given startByte and endByte
	 * with the given array and fills up the difference if needed.
	 */
	protected void replaceFileContents(RandomAccessFile file,
									   long startByte, long endByte,
									   byte[] array)
									   throws IOException {
		// The tail is moved in 64 KiB chunks, so files of any size are shifted without loading
		// them whole.
		byte[] buffer = new byte[65536];
		long fileLen = file.length();

		// the new data fits into the replaced range
		file.seek(startByte);

		// Shrinking or same-size case. Example: start 10, end 20, 6 new bytes give byteDiff 4; the
		// tail from 20 moves to 16 and the file loses 4 bytes.
		if(startByte + array.length <= endByte){
			file.write(array);

			int byteDiff = (int) (endByte - startByte - array.length);

			if( byteDiff != 0 ){
				long curPtr = endByte;

				// The copy runs front to back because each destination lies byteDiff bytes before
				// its source, so no unread byte is overwritten.
				while( curPtr < fileLen ){
					file.seek(curPtr);
					int n = file.read(buffer);
					file.seek(curPtr-byteDiff);
					file.write(buffer,0,n);
					curPtr += n;
				}
			}

			if( byteDiff != 0 ){
				// truncate the file
				long newFileLen = fileLen - byteDiff;
				try{				
					// setLength is looked up reflectively. Where it is missing, the freed tail is
					// zeroed and the user is warned instead of truncating.
					Method setLength = RandomAccessFile.class.getMethod(
						"setLength",new Class[]{Long.TYPE});
					setLength.invoke(file,new Object[] {new Long(newFileLen)});
				} catch(NoSuchMethodException nsme){
					// Java 1.1 doesn't have setLength method
					// so fill the rest of the file with 0's
					file.seek(newFileLen);
					file.write(new byte[byteDiff]);
					JOptionPane.showMessageDialog(
						molPanel,
						"Cannot truncate file in a Java 1.1 VM." +
						"\nEnd of file filled with zero bytes instead." +
						"\nPlease upgrade your JVM to 1.2 or later.",
						"Cannot truncate file in Java 1.1",
						JOptionPane.WARNING_MESSAGE);
				} catch(IllegalAccessException iae) {
					iae.printStackTrace();
				} catch(InvocationTargetException ite) {
					// The file keeps its stale tail, so the caller must not take it as replaced.
					throw new IOException("Cannot truncate file", ite.getCause());
				}
			}
		} else {
			// we will put more bytes to the file
			int byteDiff = (int) (startByte + array.length - endByte);
			// Growing case, for example start 10, end 20, 15 new bytes give byteDiff 5. Blocks are
			// moved from the end backwards, so each one is read before the shifted data can
			// overwrite it.
			long curOffset = fileLen - buffer.length;
			int copyOff = 0;

			// increase file's length
			file.seek(fileLen);
			// Writing byteDiff zero bytes at the old end extends the file, so the shifted tail has
			// room.
			file.write(new byte[byteDiff]);

			// shift the tail of the file towards the end, one buffer at a
			// time, until the end byte is reached
			while( curOffset > endByte ){
				file.seek(curOffset);
				int n = 0;

				do{
					// read may return fewer bytes than asked for, so it loops until the whole
					// buffer is filled.
					int nn = file.read(buffer,n,buffer.length-n);

					if(nn < 0)
						throw new IOException("read error in replaceFileContents");

					n+=nn;
				}while(n != buffer.length);

				file.seek(curOffset + byteDiff);
				file.write(buffer,0,buffer.length);
				curOffset -= buffer.length;
			}

			// write out what rest we have
			curOffset += buffer.length;
			// copyOff is what lies between endByte and the lowest block already moved, at most 64
			// KiB. For a 1000-byte file, the loop never runs, so with endByte 400 this gives
			// copyOff 600.
			copyOff = (int) (curOffset-endByte);
			file.seek(endByte);
			int n = 0;

			while(n < copyOff){
				int nn = file.read(buffer,n,copyOff-n);

				if(nn < 0)
					throw new IOException("read error in replaceFileContents");

				n += nn;
			}

			file.seek(endByte + byteDiff);
			file.write(buffer,0,copyOff);

			// write out the new data
			file.seek(startByte);
			// The new data goes in only after the tail has moved, because it overwrites bytes the
			// tail copy would still read.
			file.write(array);
		}
	}

}
