package com.obletra.chat.core;

import android.content.Context;
import android.content.Intent;

import com.obletra.chat.MemeServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * 与服务器建立连接 发送请求 对接返回数据
 * */
public class SoketChannelConnectionImpl{
	final static String SOCKET_PREFIX = "socket://";
    /**
     * Static, so every instance reads and replaces the same channel: connect() or clean() on any
     * instance changes what checkConnect() and isConnected() report for all of them.
     */
    private static SocketChannel socketchannel = null;
    private Selector selector;
    /**
     * Holds bytes queued but not yet written, kept in write mode between calls; makeRoom may swap
     * it for a larger buffer.
     */
    private ByteBuffer sendBuffer = ByteBuffer.allocate(10240);
    private ByteBuffer receiverBuffer = ByteBuffer.allocate(10240);
    private InetSocketAddress address = null;
    /**
     * Collects the text of a message that began with '{' but has not yet reached its closing '}'
     * across reads.
     */
    private StringBuffer receiveStr  = new StringBuffer();
    // 一次读取截断的字符的字节，留到下次读取
    private byte[] cut = new byte[0];
    private String dstName;
    private int dstPort;
    private Context context;

    /**
     * 建立连接
     * @throws Exception 
     */
    private SoketChannelConnectionImpl(String url,Context context) throws Exception {
    	this.context = context;
        splitUrl(url);
        connect();
    }
    /**
     * 
     * 获取ChannelConnectionImpl对像
     */
    public static SoketChannelConnectionImpl getSoketChannelConnectionImpl(String url,Context context)
            throws Exception {
        SoketChannelConnectionImpl connection;
        connection = new SoketChannelConnectionImpl(url,context);
        return connection;
    }

    /**
     * Unlike isConnected(), this also requires the shared channel to be open, so a closed channel
     * reports false.
     */
    public boolean checkConnect() {
        if (socketchannel != null && socketchannel.isOpen()) {
            return socketchannel.isConnected();
        }
        return false;
    }

    public boolean isConnected() {
        if (socketchannel != null && socketchannel.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * reConnect
     * @throws Exception 
     */
     public void reConnect() throws Exception {
        if (!isConnected()) {
            if (socketchannel != null && socketchannel.isConnectionPending()) {
                socketchannel.finishConnect();
                while (!socketchannel.isConnected()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    socketchannel.finishConnect();
                }
            }
        }
    }

    private void splitUrl(String url) {
        if (url.indexOf(SOCKET_PREFIX) != 0 || url.equals(SOCKET_PREFIX)) {
            throw new IllegalArgumentException("invalid URL");
        }
        url = url.substring(SOCKET_PREFIX.length());
        int idx = url.indexOf(":");
        if (idx == -1 || url.length() <= idx + 2) {
            throw new IllegalArgumentException("Invalid URL format");
        }
        dstName = url.substring(0, idx);
        url = url.substring(idx + 1);
        dstPort = Integer.parseInt(url);
    }
    /**
     * close
     */
    public void close() {
        
        // Each resource is closed in its own try, so a failure closing the selector still lets the
        // channel close.
        try {
            if (selector != null && selector.isOpen()) {
                selector.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            try {
                if (socketchannel != null && socketchannel.isOpen()) {
                        socketchannel.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
    }
   
    /**
     * getAddress
     */
    public String getAddress() {
       // Valid only after a successful connect, because clean() sets address to null.
       return address.getAddress().getHostAddress();
    }
    /**
     * 消息的收发
     * @throws Exception 
     */
    public void SendAndReceive() throws Exception {
    	// Runs until select() returns 0 or the selector is cleared. The channel is registered for
    	// OP_WRITE, so a connected channel is nearly always writable and select() keeps returning,
    	// and the 2 ms sleep after each key paces the loop.
    	if (selector != null) {
            try {
                while (selector != null  && selector.select() > 0) {
                    //前已获取的键集合
                    Set<SelectionKey> readyKeys = selector.selectedKeys();  
                    Iterator<SelectionKey> it = readyKeys.iterator();  
                    while  (it.hasNext()) {
                        SelectionKey key = null;
			            try {
			                key = it.next();
			                // The selector does not remove handled keys itself; without this the
			                // key stays in the selected set and is processed again.
			                it.remove();
			                //可连接的状态
			                if (key.isConnectable()) {
			                	SocketChannel socketChannel = (SocketChannel)key.channel();
			                	if(socketChannel.isConnectionPending()) {
			                		socketChannel.finishConnect();
			                	}
			                }
			                //可写则向服务器发送数据
			                if (key.isWritable()) {
			                    send(key);
			                } 
			                //可读则从服务器读取数据
			                if (key.isReadable()) {
			                    receive(key);
			                }
			                Thread.sleep(2);
			            } catch (IOException e) {
			                if (key != null && !key.selector().isOpen()) {
			                	return;//通道是 clean() 主动关闭的（它先关 selector），不再重连
			                }
			                e.printStackTrace();
			                try {
			                    if (key != null) {
			                        // The key is cancelled, the channel closed and state reset
			                        // before the rethrow. The exception then reaches the outer
			                        // IOException handler, which calls clean() again; close()
			                        // skips null fields, so that second call only replaces the
			                        // buffers again.
			                        key.cancel();
			                        key.channel().close();  
			                    }
			                    clean();
			                } catch (Exception ex) {
			                    ex.printStackTrace();
			                }
			                throw e;
			            } 
                    }   
                }  
            } catch (ClosedSelectorException e) {
            	//clean() 已主动关闭连接（selector 已关闭），与 selector 为 null 时一样结束，不再重连
            	return;
            } catch (ClosedChannelException e) {
            	clean();
            	e.printStackTrace();
    			throw e;
            } catch (IOException e) {
            	clean();
            	e.printStackTrace();
    			throw e;
            }catch (Exception e) {
            	// Catches other exceptions such as InterruptedException from the sleep; a selector
            	// already cleared or closed by clean() ends the loop without a rethrow.
            	Selector closing = selector;
            	if (closing == null || !closing.isOpen()) {
            		return;//同上：clean() 关闭 selector 时 key 被取消、选择集被清空，不再重连
            	}
            	e.printStackTrace();
            	clean();
    			throw e;
            } catch (Error e) {
                e.printStackTrace();
                clean();
    			throw e;
            }
        }
    }
    
    //发送，取出发送缓冲区的内容写进channel
    private void send(SelectionKey key) throws IOException {
    	SocketChannel socketChannel = (SocketChannel) key.channel();
        // Shares the instance lock with the Send methods, so queueing and writing never move
        // sendBuffer's position at the same time. Example: with 100 bytes queued and 60 accepted
        // by the socket, flip exposes bytes 0 to 100, write advances to 60, and compact moves the
        // other 40 to the front, leaving position 40 for more appends.
        synchronized (this) {            
            sendBuffer.flip();
            socketChannel.write(sendBuffer);
            sendBuffer.compact();
        }
    }
    
    /**
     * 加密消息并放入发送缓冲区
     */
    public void SendMessage(String message) {
    	if (message != null) {
			try {
				// 按发出的顺序加密，服务器按此顺序解密
				synchronized (this) {
					byte[] tmp = MemeServer.sendRc4.encrypt(message);
					makeRoom(tmp.length);
					sendBuffer.put(tmp);		
				}
			} catch(Exception e) {
				// A failure is only printed, and the caller is not told that the message was not
				// queued.
				e.printStackTrace();
			} 
		}
    }
    
    /**
     * 发送图片
     */
    public void SendPic(byte[] pic)
    {
    	// Picture bytes are queued exactly as given, without the encryption that SendMessage
    	// applies.
    	if(pic != null) {
    		try {
    			synchronized (this) {
    				makeRoom(pic.length);
    				sendBuffer.put(pic);
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		} 
    	}
    }
    
    public void SendByte(byte pic)
    {
    	try {
    		synchronized (this) {
    			makeRoom(1);
    			sendBuffer.put(pic);
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	} 
    }
    
    // 剩余空间不够时扩大缓冲区，不丢消息
    private void makeRoom(int length) {
        // Grows only when needed, to exactly the queued bytes plus the new length. Example: with
        // 10000 bytes queued in a 10240 buffer and 500 to add, 240 remaining is too few, so a
        // 10500-byte buffer takes the 10000 bytes and has exactly 500 free.
        if (sendBuffer.remaining() < length) {
            ByteBuffer bigger = ByteBuffer.allocate(sendBuffer.position() + length);
            sendBuffer.flip();
            bigger.put(sendBuffer);
            sendBuffer = bigger;
        }
    }

	/**
	 * 按标记分割字符串，每段前加上标记
	 */
    public static String[] splitWithRegex(String original,String regex){
        Vector<String> vec = new Vector<String>();
        int pos = 0,startpos = 0;
        startpos = original.indexOf(regex);
        while(startpos < original.length() && startpos != -1){
            String str = original.substring(pos,startpos);
            if(str.length() > 0 ){
                vec.addElement(regex + str);
            }
            pos = startpos + regex.length();
            startpos = original.indexOf(regex,startpos +regex.length());
        
        }
        vec.addElement(regex + original.substring(pos));
        String[] str = new String[vec.size()];
        for(int i = 0;i < vec.size();i ++){
            str[i] = vec.elementAt(i);
        }
        return str;
    }
    /**
     * 接收数据，解密后按消息广播
     * @throws IOException 
     */
    private void receive(SelectionKey key) throws IOException{
    	// After decoding, the text is routed by its ends. If it both starts with '{' and ends with
    	// '}', it is split and broadcast. A start without an end is buffered, and an end completes
    	// the buffered text. A middle piece is appended only while a buffered message is open.
    	SocketChannel socketChannel = (SocketChannel) key.channel();
    	String receive = "";
    	int i = socketChannel.read(receiverBuffer);
		while (i > 0) {
            receiverBuffer.flip();
            byte[] tmp = new byte[receiverBuffer.limit()];
            receiverBuffer.get(tmp);
			tmp = MemeServer.receiveRc4.decrypt(tmp);
			// Bytes held in cut from the previous read go in front of the newly decrypted bytes,
			// so a character split across reads decodes whole.
			byte[] all = new byte[cut.length + tmp.length];
			System.arraycopy(cut, 0, all, 0, cut.length);
			System.arraycopy(tmp, 0, all, cut.length, tmp.length);
			// Example: if all ends with the first two bytes of a three-byte character, end points
			// at that lead byte. Those two bytes move to cut, and only the bytes before them are
			// decoded now.
			int end = wholeChars(all);
			cut = Arrays.copyOfRange(all, end, all.length);
			receive += new String(all, 0, end, "UTF-8");
			
		    i = socketChannel.read(receiverBuffer);
		}
        if (receive.trim().length() > 0) {
        	if(receive.startsWith("{")&&receive.endsWith("}")) {
    			String receives[] = splitWithRegex(receive, "{\"mt\"");
    			for(int c = 0;c < receives.length;c ++){
    				broadcastMsg(receives[c]);
    			}
    		} else if(receive.startsWith("{")) {
    			receiveStr.append(receive);
    		} else if(receive.endsWith("}")) {
    			// Example: a first read gives {"mt":1,"t":"ab, which is buffered, and a second
    			// gives c"}. The joined {"mt":1,"t":"abc"} is then split, broadcast, and the
    			// buffer emptied.
    			receiveStr.append(receive);
    			String receives[] = splitWithRegex(receiveStr.toString(), "{\"mt\"");
    			for(int c = 0;c < receives.length;c ++){
    				broadcastMsg(receives[c]);
    			}
    			receiveStr.delete(0, receiveStr.length());
    		} else {
    			// A middle piece with no open message resets the buffer and throws, and
    			// SendAndReceive handles that by closing the connection.
    			if(receiveStr.length() > 0 && receiveStr.charAt(0) == '{') {
    				receiveStr.append(receive);
    			} else {
        			receiverBuffer.compact();
        			receiveStr = new StringBuffer();
        			throw new IOException();
    			}
    		}
        }
        receiverBuffer.compact();
        // read() returns -1 at end of stream; this is raised only after text already read has been
        // broadcast.
        if (i < 0) {//服务器关闭了连接
        	throw new IOException("closed");
        }
    }
	
    // 最后一个完整 UTF-8 字符的结束位置
    private static int wholeChars(byte[] b) {
        // Steps back over at most three trailing continuation bytes (10xxxxxx) to reach the last
        // lead byte.
        int lead = b.length - 1;
        while (lead > 0 && b.length - lead < 4 && (b[lead] & 0xc0) == 0x80) {
            lead--;
        }
        // An ASCII final byte, a continuation run with no lead found, or an empty array holds
        // nothing back, so the whole length is returned.
        if (lead < 0 || (b[lead] & 0xc0) != 0xc0) {
            return b.length;
        }
        // The lead patterns 110xxxxx, 1110xxxx and 11110xxx mean 2, 3 and 4 bytes. If fewer bytes
        // than that remain from the lead onward, the cut falls at the lead.
        int size = (b[lead] & 0xe0) == 0xc0 ? 2 : (b[lead] & 0xf0) == 0xe0 ? 3 : 4;
        return b.length - lead < size ? lead : b.length;
    }

    private void broadcastMsg(String msg) {
    	// Blank pieces are skipped, and the broadcast reaches only receivers that hold the named
    	// permission.
    	if(!msg.trim().equals("")) {
    		Intent intent = new Intent("com.obletra.chat.msg");
    		intent.putExtra("msg", msg);
        	context.sendBroadcast(intent, "com.obletra.chat.permission.BROADCAST");
    	}
    }
    
    /**
     * 内部清除
     */
    public void clean(){
        // Closes both resources, drops every connection reference and replaces both buffers with
        // fresh 10240-byte ones, so bytes still queued for sending are discarded.
        close();
        selector = null;
        socketchannel =null;
        address =null;
        if(sendBuffer != null){
        	sendBuffer.clear();
        }
        if(receiverBuffer != null){
        	receiverBuffer.clear();
        }
        sendBuffer=ByteBuffer.allocate(10240);
        receiverBuffer=ByteBuffer.allocate(10240);
    }
    

   /**
    * 
    * 1、获取Socket通道,设置通道为非阻塞模式
    * 2、获取通道管理器
    * 3、将 SocketChannel 注册到 Selector 上
    * @throws Exception 
    */
    private synchronized void connect() throws Exception {
    	// The loop body runs once: success sets end, and a failure cleans up and rethrows.
    	boolean end = false;
    	while(!end){
	        try {
	        	//设此类属性 java.net.preferIPv6Addresses，以指示在双堆栈上应用程序操作期间，IPv4 地址应优先于 IPv6 地址。
	        	System.setProperty("java.net.preferIPv6Addresses", "false");
	            //设置通道管理器
	            selector = Selector.open();  
	            //获取Socket通道
	            socketchannel = SocketChannel.open();  
	            //host:端口号
	            address = new InetSocketAddress(dstName, dstPort);
	            //连接后设置为非阻塞模式
	            socketchannel.connect(address);
	            // The connect above runs in the channel's default blocking mode, so it waits for
	            // the connection before the switch to non-blocking for the selector.
	            socketchannel.configureBlocking(false);
	            //将 SocketChannel 注册到 Selector 上
	            socketchannel.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE|SelectionKey.OP_CONNECT);  
	            end = true;
	        } catch (SocketTimeoutException e) {
	        	e.printStackTrace();
	        	clean();
	        	throw e;
	        } catch(Exception e){
	        	e.printStackTrace();
	        	clean();
	        	throw e;
	        } catch(Error e){
	            e.printStackTrace();
	            clean();
	            throw e;
	        }
    	}
    }

}
