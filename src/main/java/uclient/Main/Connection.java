/*
 * Opens a read-write socket to host and carries a binary protocol over it. Reads pass through a
 * DecodingInputStream, then a DataInputStream. Writes collect in an in-memory buffer and reach the
 * socket only when flush(true) is called, so callers can build a whole message before sending it.
 * Most read and write methods pass checked exceptions on unchecked through rethrow; the rest
 * declare IOException.
 */
package uclient.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import unnamed.DecodingInputStream;

public final class Connection {

	private SocketConnection socket;

	private InputStream input = null;
	/**
	 * Every read goes through this decoder; startDecoding and finishDecoding switch it on the live
	 * stream.
	 */
	private DecodingInputStream decodingInput = null;
	private DataInputStream dataInput = null;
	private OutputStream output = null;
	/**
	 * Holds written bytes until flush(true); it starts at 8192 bytes and grows as needed.
	 */
	private ByteArrayOutputStream outBuffer = null;
	private DataOutputStream dataOutput = null;

	private String host;

	public Connection( String host ) throws IOException {
		this.host = host;
		// The false flag asks for no timeout exceptions, so reads can block until data arrives.
		socket = ( SocketConnection )Connector.open( "socket://" + this.host, Connector.READ_WRITE, false );
		input = socket.openInputStream();
		output = socket.openOutputStream();

		this.decodingInput = new DecodingInputStream( input );
		this.dataInput = new DataInputStream( decodingInput );
		this.outBuffer = new ByteArrayOutputStream( 8192 );
		this.dataOutput = new DataOutputStream( outBuffer );
	}
	
	/**
	 * Exceptions are swallowed. Each closed stream is set to null so a second call skips it. Bytes
	 * still in the write buffer are not sent, so call flush(true) first.
	 */
	public final void close() {
		try {
			if ( input != null ) {
				input.close();
				input = null;
			}
			if ( output != null ) {
				output.close();
				output = null;
			}
			if ( socket != null ) {
				socket.close();
				socket = null;
			}
		} catch ( Exception e ) {
		}
	}

	/**
	 * flush(false) and an empty buffer both return without touching the socket.
	 */
	public final void flush( boolean now ) {
		if ( !now || outBuffer.size() == 0 ) {
			return;
		}
		try {
			byte[] buffer = outBuffer.toByteArray();
			// The buffer is reset before the write, so a failed write does not keep these bytes
			// for a retry.
			outBuffer.reset();
			this.output.write( buffer );
			output.flush();
		} catch ( Exception e ) {
			throw rethrow( e );
		}
	}

	public final void writeByte( int v ) {
		try {
			dataOutput.writeByte( v );
		} catch ( Exception e ) {
			throw rethrow( e );
		}
	}

	public final void writeShort( int v ) {
		try {
			dataOutput.writeShort( v );
		} catch ( Exception e ) {
			throw rethrow( e );
		}
	}

	public final void writeInt( int v ) {
		try {
			dataOutput.writeInt( v );
		} catch ( Exception e ) {
			throw rethrow( e );
		}
	}

	public final void writeLong( long v ) {
		try {
			dataOutput.writeLong( v );
		} catch ( Exception e ) {
			throw rethrow( e );
		}
	}

	/**
	 * Writes modified UTF-8 after a two-byte length; readString reads the same form.
	 */
	public final void writeString( String s ) {
		try {
			dataOutput.writeUTF( s );
		} catch ( Exception e ) {
			throw rethrow( e );
		}
	}

	public final void write( byte[] buf ) throws IOException {
		dataOutput.write( buf );
	}

	public final void write( byte[] buf, int off, int len ) throws IOException {
		dataOutput.write( buf, off, len );
	}

	/**
	 * Unlike readByte, this returns -1 at end of stream instead of throwing.
	 */
	public final int readUnsignedByte() throws IOException {
		return dataInput.read();
	}

	public final byte readByte() {
		try {
			return dataInput.readByte();
		} catch ( Exception e ) {
			throw rethrow( e );
		}		
	}

	public final short readShort() throws IOException {
		return dataInput.readShort();
	}

	public final int readInt() throws IOException {
		return dataInput.readInt();
	}

	public final long readLong() throws IOException {
		return dataInput.readLong();
	}

	public final String readString() {
		try {
			return dataInput.readUTF();
		} catch ( Exception e ) {
			throw rethrow( e );
		}		
	}

	public final void readFully( byte[] buf, int off, int len ) throws IOException {
		dataInput.readFully( buf, off, len );
	}

	public final void readFully( byte[] buf ) throws IOException {
		dataInput.readFully( buf );
	}

	public final void startDecoding() {
		this.decodingInput.start();
	}

	public final void finishDecoding( boolean totalReset ) throws IOException {
		this.decodingInput.finish( totalReset );
	}

	// Passes the original exception on without declaring it
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T {
		// The unchecked cast lets a checked exception such as IOException leave without a throws
		// clause. The method never returns; its return type only lets callers write throw
		// rethrow(e).
		throw ( T )t;
	}

}
