/*
 * Holds an object being read and its class descriptor. It lets getObject succeed once, on the
 * creating thread, before release.
 */
package veltevik;

import java.io.NotActiveException;
import java.io.ObjectStreamClass;

final class ObjectReadState{
	private final Object object;
	private final ObjectStreamClass streamClass;
	private Thread readingThread;
	
	ObjectReadState(final Object object, final ObjectStreamClass streamClass){
		this.object = object;
		this.streamClass = streamClass;
		this.readingThread = Thread.currentThread();
	}
	
	/**
	 * The check passes only on the creating thread and only the first time. Clearing readingThread
	 * makes any later getObject, or one after release, throw NotActiveException.
	 */
	private void checkActive() throws NotActiveException{
		if(readingThread != Thread.currentThread())
			throw new NotActiveException("not in readObject invocation or fields already read");
		readingThread = null;
	}
	
	public ObjectStreamClass getStreamClass(){
		return streamClass;
	}
	
	public Object getObject() throws NotActiveException{
		checkActive();
		return object;
	}
	
	void release(){
		readingThread = null;
	}
}
