/*
 * Optional capability: ConnectionFactory.openWithLength sets the chunk length only on connections
 * that implement it.
 */
package com.ralnerex.http;

public interface ChunkLengthSettable {

	void setChunkLength(int len);

}
