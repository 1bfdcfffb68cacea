/*
 * Wraps a stream so that, on the first read through any of its three read methods, stray bytes
 * ahead of a '<' within the first ten are dropped. The one-time check marks the wrapped stream,
 * reads up to ten bytes, then resets and skips up to the first '<', so the wrapped stream must
 * support mark and reset.
 */
package com.galrotec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that skips leading bytes before the first '<' within the first 10 bytes
 * 
 *
 */
public class XmlFilterInputStream extends FilterInputStream{
	/**
	 * Set on the first read by any method, so the look-ahead runs once per stream.
	 */
	private boolean ifBeginRead = false;
	public XmlFilterInputStream(InputStream is){
		super(is);
		ifBeginRead = false;
	}

	public int read() throws IOException{
		if(!ifBeginRead){
			ifBeginRead = true;
			this.mark(10);
			byte[] buffer = new byte[10];
			int size = this.in.read(buffer, 0, 10);	
			
			for(int i=0;i<size;i++){
				if(buffer[i]=='<'){
					this.reset();
					// For example, three stray bytes followed by '<' give i = 3, so three bytes
					// are skipped and the next read returns '<'.
					this.in.skip(i);
					return super.read();
				}
			}
			// No '<' in the bytes read: reset so no bytes are lost.
			this.reset();
		}
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException{
		if(!ifBeginRead){
			ifBeginRead = true;
			this.mark(10);
			byte[] buffer = new byte[10];
			int size = this.in.read(buffer, 0, 10);
			for(int i=0;i<size;i++){
				if(buffer[i]=='<'){
					this.reset();
					this.in.skip(i);
					return super.read(b, off, len);
				}
			}
			this.reset();
		}
		return super.read(b, off, len);
	}
	
	public int read(byte[] b) throws IOException{
		if(!ifBeginRead){
			ifBeginRead = true;
			this.mark(10);
			byte[] buffer = new byte[10];
			int size = this.in.read(buffer, 0, 10);
			for(int i=0;i<size;i++){
				if(buffer[i]=='<'){
					this.reset();
					this.in.skip(i);
					return super.read(b);
				}
			}
			this.reset();
		}
		return super.read(b);
	}
}
