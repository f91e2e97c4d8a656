/*
 * Finds a supported USB NFC reader among the attached devices, builds a model-specific command set
 * for it, and polls it for a card identifier. getPasori matches vendor and product ids through
 * pasoriModel and stores an anonymous PasoriDevice in mPasoriDevice; init then asks the USB
 * manager for permission to use that device. getTagId opens a connection and runs the device's
 * init, getVersion and RF steps. It then alternates FeliCa and type A polls, sleeping 100 ms
 * between attempts, until one returns a non-empty id or cancel clears mPolling. All transfers
 * share the single buffer field: receive writes into it and the frame checks read from it, so a
 * response must be parsed before the next receive overwrites it.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;

public class Pasori {
  static final String TAG = "Pasori";

  Activity activity;
  UsbManager	mUsbManager;
  UsbDevice mPasori;

  /**
   * Cleared by Pause and set by Resume or getTagId; while false, the polling loop in getTagId
   * sleeps without sending any poll.
   */
  boolean mActive;

  /**
   * Every receive call writes into this array, and getId, checkBuffer and send_excmd read the last
   * reply from it. The S330 getVersion also reads from it, so its contents are only valid until
   * the next receive.
   */
  byte[] buffer = new byte[256];

  static final int BUFFER_SIZE = 256;
  static final byte[] ACK = {};

  static final byte[] PACKETHEAD = {};

  /**
   * getTagId calls init first, then getVersion and RF, then the two polls; every method takes an
   * open connection and the endpoint pair from getEndpoints, indexed by OUT and IN.
   */
  interface PasoriDevice {
    public void init(UsbDeviceConnection connection,UsbEndpoint[] endpoints)
        throws TimeoutException,ProtocolException,StatusError;
    public byte[] getVersion(UsbDeviceConnection connection,UsbEndpoint[] endpoints)
        throws TimeoutException,ProtocolException;
    public void RF(UsbDeviceConnection connection,UsbEndpoint[] endpoints,boolean on)
        throws TimeoutException,ProtocolException,StatusError;
    public String polling_typeA(UsbDeviceConnection connection,UsbEndpoint[] endpoints)
        throws TimeoutException,ProtocolException,CommunicationError,StatusError;
    public String polling_felica(UsbDeviceConnection connection,UsbEndpoint[] endpoints)
        throws TimeoutException,ProtocolException,CommunicationError,StatusError;
    public int type();
  }

  /**
   * Set by getPasori to the implementation for the model it found; while it is null, getTagId
   * returns an empty string at once.
   */
  PasoriDevice mPasoriDevice;

  public static final int S330 = 0;
  public static final int S380 = 1;
  int mType;

  public Pasori(Activity activity){
    this.activity = activity;
  }

	UsbManager getUsbManager(Activity activity){
		return (UsbManager)activity.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Takes the first two endpoints of interface 0, in the OUT-then-IN order that the OUT and IN
	 * constants assume, and returns null when that interface has fewer than two endpoints.
	 */
	public UsbEndpoint[] getEndpoints(UsbManager manager,UsbDevice device){
		UsbEndpoint[] endpoints = new UsbEndpoint[2];

    UsbInterface ui = device.getInterface(0);
    if(ui.getEndpointCount() < 2)
      return null;
    endpoints[0] = ui.getEndpoint(0);
    endpoints[1] = ui.getEndpoint(1);
    if( endpoints[0].getType() != UsbConstants.USB_ENDPOINT_XFER_BULK
        && endpoints[0].getDirection() != UsbConstants.USB_DIR_OUT
        && endpoints[1].getType() != UsbConstants.USB_ENDPOINT_XFER_BULK
        && endpoints[1].getDirection() != UsbConstants.USB_DIR_IN ) {
      return null;
    }
		return endpoints;
	}

  /**
   * Index positions in the endpoint array returned by getEndpoints.
   */
  static final int OUT = 0;
  static final int IN  = 1;
  /**
   * Reads one bulk transfer into buffer with a 500 ms timeout and returns the byte count, or a
   * negative value on failure, which send_excmd checks for as -1.
   */
  private int receive(UsbDeviceConnection connection,UsbEndpoint endpoint){
    return connection.bulkTransfer(endpoint,buffer,BUFFER_SIZE,500);
  }

  /**
   * Same read with a caller-chosen timeout in milliseconds; the init methods use short waits of 10
   * and 100 ms for the acknowledgement.
   */
  private int receive(UsbDeviceConnection connection,UsbEndpoint endpoint,int timeout){
    return connection.bulkTransfer(endpoint,buffer,BUFFER_SIZE,timeout);
  }

  /**
   * The transfer result is discarded, so a failed send only shows up through the receive that
   * follows it.
   */
  private void send(UsbDeviceConnection connection,UsbEndpoint endpoint,byte[] buffer,int length){
    connection.bulkTransfer(endpoint,buffer,length,500);
  }

  
	/**
	 * Returns the first attached device that pasoriModel recognises, in the device map's iteration
	 * order, and stores the matching PasoriDevice as a side effect. It returns null and leaves
	 * mPasoriDevice unchanged when nothing matches.
	 */
	UsbDevice getPasori(UsbManager manager){
    for(final UsbDevice devs : manager.getDeviceList().values()){
      final int vendorId = devs.getVendorId();
      final int productId = devs.getProductId();
      final int type = pasoriModel(vendorId,productId);
      if(type == S330){
        // S330 commands use the short send_cmd frame, and replies are read as raw frames from the
        // shared buffer rather than as parsed payloads.
        mPasoriDevice = new PasoriDevice(){
          public void init(UsbDeviceConnection connection,UsbEndpoint[] endpoints){
            send(connection,endpoints[OUT],ACK,ACK.length);
            // receive ack response
            receive(connection,endpoints[IN],10);
          }

          // send_cmd already consumed the first reply, so this second receive holds the answer
          // frame; the two version bytes are taken at fixed offsets 8 and 9 of that raw frame.
          public byte[] getVersion(UsbDeviceConnection connection,UsbEndpoint[] endpoints){
            send_cmd(connection,endpoints,new byte[]{});
            receive(connection,endpoints[IN]);
            byte[] version = new byte[]{buffer[8],buffer[9]};
            return version;
          }

          // The reply is read so it does not linger for the next command, but it is not checked.
          public void RF(final UsbDeviceConnection connection,UsbEndpoint[] endpoints,final boolean on){
            final byte[] cmd = new byte[]{};
            send_cmd(connection,endpoints,cmd);
            receive(connection,endpoints[IN]);
          }

          public String polling_typeA(UsbDeviceConnection connection,UsbEndpoint[] endpoints){
            send_cmd(connection,endpoints,new byte[] {});
            return getId(connection,endpoints,0);
          }

        public String polling_felica(UsbDeviceConnection connection,UsbEndpoint[] endpoints){
            send_cmd(connection,endpoints,new byte[] {});
            return getId(connection,endpoints,1);
          }

          // Checks the raw frame in buffer in stages and returns an empty string at the first
          // failure: the 00 00 FF preamble, the length byte plus its complement summing to zero,
          // the D5 4B response code, and then the data checksum. For example, length 0x0C with
          // complement 0xF4 gives 12 + (-12) = 0, and (0x100 - 0) & 0xff = 0 passes.
          private String getId(UsbDeviceConnection connection,UsbEndpoint[] endpoints,int type){
            int recvlen = receive(connection,endpoints[IN]);
            if ( recvlen < 6 || buffer[0] != 0x00 || buffer[1] != 0x00 || buffer[2] != (byte)0xff ) {
              return "";
            }
            if ( recvlen <= 6+2
                 || ((0x100 - (buffer[3] + buffer[4]))&0xff) != 0x00) {
              return "";
            }
            if ( recvlen - buffer[3] < 7 ||
                 buffer[5] != (byte)0xd5 || buffer[6] != 0x4b ) {
              return "";
            }
            int sum = 0;
            // Sums buffer[3] data bytes from index 5; the checksum byte sits right after them at
            // index 5 + length, which is what 3+2+buffer[3] addresses. For length 12, that is
            // index 17.
            for(int i = 0 ; i < buffer[3] ; ++i){
              sum += buffer[5+i];
            }
            if(((0x100 - (sum + buffer[3+2+buffer[3]])) & 0xff) != 0){
              return "";
            }
            StringBuffer sb = new StringBuffer();
            // Type 0 is the type A poll and type 1 the FeliCa poll, as passed by the two polling
            // methods.
            switch(type){
            case 0:
              {
                // For type A, the id length is read at offset 12, and the id bytes start at 13,
                // after the header and the target fields.
                int taglen = buffer[6+5+1]; // ATQ + SAK
                for(int i=0;i<taglen;++i){
                  sb.append(String.format("",buffer[6+7+i]));
                }
              }
              break;
            case 1:
              {
                // A frame shorter than 19 bytes cannot hold indexes up to 18, so it is rejected
                // before the copy.
                if(recvlen < 19){
                  return "";
                }
                // 8 bytes = buffer[11..18]
                for(int i=0;i<8;++i){
                  sb.append(String.format("",buffer[6+5+i]));
                }
              }
            }
            return sb.toString();
          }

          public int type(){ return S330; }
        };
        return devs;
      } else
      if (type == S380){
				// S380 commands use the extended send_excmd frame, which returns the parsed
				// payload. A non-null reply whose first status byte is non-zero raises
				// StatusError.
				mPasoriDevice = new PasoriDevice(){
						byte[] insetprotdefault = {};
						// After the acknowledgement exchange, it sets command type 1 before any
						// other command is sent.
						public void init(UsbDeviceConnection connection,UsbEndpoint[] endpoints)
                throws TimeoutException,ProtocolException,StatusError{
							send(connection,endpoints[OUT],ACK,ACK.length);
              // receive ack response
              receive(connection,endpoints[IN],100);
              setCommandType(connection,endpoints,(byte)0x01);
						}
						
						public byte[] getVersion(UsbDeviceConnection connection,UsbEndpoint[] endpoints)
                throws TimeoutException, ProtocolException {
              byte[] response = send_excmd(connection,endpoints,new byte[]{});
							// Returns the first two payload bytes in swapped order.
							return new byte[] {response[1],response[0]}; 
						}

						public void RF(UsbDeviceConnection connection,UsbEndpoint[] endpoints,boolean on)
                throws TimeoutException, ProtocolException,StatusError {
              byte[] response = send_excmd(connection,endpoints,new byte[]{});
              // A null reply means send_excmd rejected the frame; it is not treated as an error
              // here, and only a present non-zero status throws.
              if(response != null){
								if(response[0] != 0x00)
									throw new StatusError(StatusError.message(response[0]));
							}
						}

						public String polling_typeA(UsbDeviceConnection connection,UsbEndpoint[] endpoints) 
                throws TimeoutException, ProtocolException,CommunicationError,StatusError {

              byte[] response = send_excmd(connection,endpoints,new byte[]{});
              if(response != null && response[0] != 0x00){
								throw new StatusError(StatusError.message(response[0]));
							}
							// The protocol is set twice: first with the stored default option
							// bytes, then with an empty option list.
							inSetProtocol(connection,endpoints,insetprotdefault);
							inSetProtocol(connection,endpoints,new byte[0]);

							try{
                // inCommRf turns this 30 into (30 + 1) * 10 = 310 for the command's 16-bit timeout
                // field.
                int timeout = 30;
                byte[] data = inCommRf(connection,endpoints,new byte[]{0x26},timeout) ;
								if(data != null){
									// When the low five bits of the first reply byte are all zero,
									// nothing more is sent and the poll returns an empty string.
									if((data[0] & 0x1f) != 0){
										inSetProtocol(connection,endpoints,new byte[0]);
										byte[] vid = new byte[]{};
										ByteBuffer recvid = ByteBuffer.allocate(10);
                    byte[] recv;
										// There are at most three rounds. Each round sends the
										// round's code byte with 0x20 and gets a partial id in
										// recv, then sends the code byte, 0x70 and recv. If bit
										// 0x04 of that answer's first byte is clear, all four recv
										// bytes are kept and the loop ends. Otherwise, bytes 1 to
										// 3 are kept and the next round runs, so recvid fills to
										// at most 3 + 3 + 4 = 10 bytes.
										for(int i=0 ; i < 3 ; ++i){
											inSetProtocol(connection,endpoints,new byte[0]);
                      ByteBuffer sendbuf = ByteBuffer.allocate(2);
                      sendbuf.put(vid[i]);  sendbuf.put((byte)0x20);
											recv = inCommRf(connection,endpoints,sendbuf.array(),timeout);
                      inSetProtocol(connection,endpoints,new byte[0]);
                      sendbuf = ByteBuffer.allocate(recv.length+2);
                      sendbuf.put(vid[i]);  sendbuf.put((byte)0x70);
                      sendbuf.put(recv);
                      data = inCommRf(connection,endpoints,sendbuf.array(),timeout) ;
                      if((data[0] & 0x04) == 0){
                        recvid.put(recv[0]);recvid.put(recv[1]);recvid.put(recv[2]); recvid.put(recv[3]);
                        break;
                      }
                      recvid.put(recv[1]);recvid.put(recv[2]); recvid.put(recv[3]);
										}
										StringBuffer sb = new StringBuffer();
										// Only the bytes written so far, up to recvid.position(),
										// are formatted; the rest of the 10-byte buffer is
										// ignored.
										for(int i=0;i < recvid.position() ; ++i){
											sb.append(String.format("",recvid.get(i)));
										}
										return sb.toString();
									}
								}
							} catch (CommunicationError e){
								// A CommunicationError from inCommRf ends this poll with an empty
								// id instead of leaving getTagId, so the loop goes on to the next
								// poll.
								return "";
							}
							return "";
						}

						// Builds D6 02 followed by the option bytes; an empty option array gives
						// just the two-byte command.
						private void inSetProtocol(final UsbDeviceConnection connection,UsbEndpoint[] endpoints,byte[] option) 
                throws TimeoutException, ProtocolException, StatusError {
              ByteBuffer buffer = ByteBuffer.allocate(2+option.length);
              buffer.order(ByteOrder.LITTLE_ENDIAN);
              buffer.put((byte)0xd6);
              buffer.put((byte)0x02);
              buffer.put(option);
              byte[] data = buffer.array();
              byte[] response = send_excmd(connection,endpoints,data);
							if(response != null){
                if(response[0] != 0x00)
                  throw new StatusError(StatusError.message(response[0]));
              }
						}

						// Wraps data in a D6 04 command with a 16-bit little-endian timeout and
						// returns the card's reply. A status that is not zero, including a missing
						// or short reply, raises CommunicationError.
						private byte[] inCommRf(UsbDeviceConnection connection,UsbEndpoint[] endpoints,byte[] data,int timeout) 
                throws TimeoutException, ProtocolException,CommunicationError {

                // A positive timeout is raised by one and scaled by ten, then capped at 65535 to
                // fit the 16-bit field: 10 becomes 110, and 0 stays 0.
                int timeo = timeout > 0 ? timeout+1 : timeout;
                timeo *= 10;
                timeo = Math.min(timeo, 65535);
                ByteBuffer buffer = ByteBuffer.allocate(4 + data.length);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte)0xd6);
                buffer.put((byte)0x04);
                buffer.putShort((short)timeo);
                buffer.put(data);
                data = buffer.array();
                byte[] response = send_excmd(connection,endpoints,data);
								// The status starts at -1 so that a null reply or one of four
								// bytes or fewer fails the check below. errstr maps -1 to
								// UNKNOWN_ERROR.
								int status = -1;
								if(response != null && response.length > 3){
                  ByteBuffer status_buff = ByteBuffer.wrap(response,0,4);
                  status_buff.order(ByteOrder.LITTLE_ENDIAN);
                  status = status_buff.getInt();
                }
                if(status != 0)
                  throw new CommunicationError(CommunicationError.errstr(status));

                // Skips the four status bytes and the byte after them, so the caller gets the
                // card's reply starting at response[5].
                data = new byte[response.length - 5];
                System.arraycopy(response, 5, data, 0, data.length);
								return data;
						}

						public String polling_felica(UsbDeviceConnection connection,UsbEndpoint[] endpoints) 
                throws TimeoutException, ProtocolException,CommunicationError,StatusError {
              byte[] response = send_excmd(connection,endpoints,new byte[]{});
              if(response != null){
								if(response[0] != 0x00)
									throw new StatusError(StatusError.message(response[0]));
							}
							inSetProtocol(connection,endpoints,insetprotdefault);
              inSetProtocol(connection,endpoints,new byte[0]);
              byte[] polldata = new byte[0];
							byte[] data;
              try {
                // A timeout of 10 becomes 110 in the command field.
                data = inCommRf(connection,endpoints,polldata,10);
								// A reply is accepted when it has at least 18 bytes, its first
								// byte equals its own length and its second byte is 0x01; the id
								// is the 8 bytes at indexes 2 to 9.
								if(data != null && data.length >= 18 &&
										data[0] == data.length && data[1] == 0x01 ) { // responce cmd 0x01
									StringBuffer sb = new StringBuffer();
									for(int i=0;i<8;++i){
										sb.append(String.format("",data[i+2]));
									}
									return sb.toString();
								}
              } catch (CommunicationError e){
              }
							return "";
						}

        // Returns the first 8 payload bytes as a little-endian long when the payload is longer
        // than 8 bytes, and 0 otherwise.
        private long getCommandType(UsbDeviceConnection connection,UsbEndpoint[] endpoints)
                throws TimeoutException, ProtocolException{
          byte[] data = new byte[0];
          byte[] response = send_excmd(connection,endpoints,data);
          if(response.length > 8){
            ByteBuffer buffer = ByteBuffer.wrap(response,0,8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            return buffer.getLong();
          }
					return 0x0000000000000000;
				}

				// Sends D6 2A with the type byte; init calls it with 1.
				private void setCommandType(UsbDeviceConnection connection,UsbEndpoint[] endpoints,byte type)
                throws TimeoutException, ProtocolException, StatusError{
          byte[] data = new byte[]{(byte)0xd6,0x2a,type};
          byte[] response = send_excmd(connection,endpoints,data);
					if(response != null)
						if(response[0] != 0x00){
							throw new StatusError(StatusError.message(response[0]));
						}
				}

				public int type(){ return S380; }
			};
      return devs;
    }
    }
    return null;
	}

	/**
	 * Compares len bytes of data with buffer starting at offset; callers must keep offset + len
	 * within the 256-byte buffer and len within data.
	 */
	private boolean checkBuffer(byte[] data,int offset,int len){
		for(int i = 0 ; i < len ; ++i){
			if(buffer[i+offset] != data[i])
				return false;
		}
		return true;
	}

	/**
	 * Returns the two's complement of the byte sum, so the data plus this byte sum to zero modulo
	 * 256. For D6 2A 01, the signed sum is -42 + 42 + 1 = 1, and the result is 0xFF.
	 */
	private byte checksum(byte[] data,int datalen){
    int sum = 0;
		for(int i=0 ; i < datalen ; ++i)
			sum += data[i];
    return (byte)((0x100 - sum ) & 0xff);
	}

	/**
	 * Builds the short frame: 00 00 FF, length, length complement, data, checksum and a trailing
	 * 00, which is 7 bytes of overhead. The length field is one byte, so data is limited to 255
	 * bytes. It sends the frame and reads one reply, so callers need a second receive for the
	 * actual answer.
	 */
	public void send_cmd(UsbDeviceConnection connection,UsbEndpoint[] endpoints,byte[] data){
		int datalen = data.length;
    int len = datalen+7;
		byte[] packet = new byte[len];
		packet[0] = 0x00;
		packet[1] = 0x00;
		packet[2] = (byte)0xff;
		// 3,4 is packet len
		packet[3] = (byte) datalen;
		// The length complement makes length plus complement zero modulo 256; a length of 2 gives
		// 0xFE.
		packet[4] = (byte) ((0x100 - datalen )&0xff);
		for(int i = 0;i < datalen;++i){
			packet[5+i] = data[i];
		}
		packet[5+datalen] = checksum(data,datalen);
		packet[6+datalen] = 0x00; //post
      
    send(connection,endpoints[OUT],packet,len);
    receive(connection,endpoints[IN]);
	}

  // packet+cmdlen+checksum(cmd)
  public byte[] send_excmd(UsbDeviceConnection connection,UsbEndpoint[] endpoints,byte[] data)
      throws TimeoutException,ProtocolException {
    int datalen = data.length;
    // The frame adds a fixed 10 bytes to the data: the header, the 2-byte length, the length
    // checksum, the data checksum and the trailing 00.
    int len = datalen + 10;
    ByteBuffer buffer = ByteBuffer.allocate(len);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(PACKETHEAD);
    buffer.putShort((short)datalen);
    // The length checksum complements the sum of the high and low length bytes; a data length of 3
    // gives 0xFD.
    buffer.put((byte)((0x100-((datalen >> 8) + (datalen & 0xff)))&0xff));
    buffer.put(data);
    buffer.put(checksum(data,datalen));
    buffer.put((byte)0x00);

    send(connection,endpoints[OUT],buffer.array(),len);
    // The first reply must be the six-byte acknowledgement; the response frame comes from a second
    // receive. Any other first reply raises ProtocolException.
    int recvlen = receive(connection,endpoints[IN]);
    if(recvlen == -1)
      throw new TimeoutException("time out");
    else if(recvlen == 6 && checkBuffer(ACK,0,ACK.length)){
      recvlen = receive(connection,endpoints[IN]);
      if(recvlen == -1)
        throw new TimeoutException("time out");
      int header = 5;
      if(recvlen < header || ! checkBuffer(PACKETHEAD,0,header) || recvlen < header+3)
        return null;
      // The little-endian length at indexes 5 and 6 plus its checksum at index 7 must sum to zero
      // modulo 256.
      if(((this.buffer[5]+this.buffer[6]+this.buffer[7])&0xff) != 0)  // Len Checksum ng
        return null;
      int recvcmdlen = (this.buffer[6] * 0x100) + this.buffer[5];
      if(recvlen < header+3+recvcmdlen+2)
        return null;
      int total = 0;
      // The loop runs through index recvcmdlen inclusive, so it covers the payload and its
      // trailing checksum byte, and the total must be zero modulo 256.
      for(int i=0;i <= recvcmdlen;++i){
        total += this.buffer[header+3+i];
      }
      if((total&0xff) != 0)  // cmdlen + 1 byte sum(cmdlen code[.returnbytes]) == 0
        return null;

      // The reply must start with D7 followed by the sent command code plus one; for example,
      // sending D6 2A expects D7 2B.
      if(this.buffer[header+3] != (byte)0xd7 || this.buffer[header+3+1] != (byte)(data[1]+1))
        return null;
      // The two-byte D7 code header is dropped; copying starts at offset 10, just after those two
      // bytes.
      byte[] responce = new byte[recvcmdlen-2];
      if(responce.length > 0){
        System.arraycopy(this.buffer, 3+2+2+1+2, responce, 0, responce.length);
      }
      return responce;
    } else
      throw new ProtocolException("expected ACK but not");
  }

	/**
	 * Looks up the USB service, finds a supported reader and requests permission through the given
	 * intent; it stops silently when the service or a reader is missing. The permission result
	 * arrives later through that intent.
	 */
	public void init(PendingIntent intent) {
    mUsbManager = getUsbManager(activity);
    if(mUsbManager == null)
      return;
    mPasori = getPasori(mUsbManager);
    if(mPasori == null){
      return;
    }
    mUsbManager.requestPermission(mPasori,intent);
		return;
	}

  boolean mPolling = false;

  /**
   * Blocks the calling thread until a poll returns an id, cancel is called, or an exception ends
   * the loop. Every failure path returns an empty string, and once the connection is open, RF is
   * sent again and the connection is closed before returning.
   */
  public String getTagId() {
    final String nullstr = "";
    String tagid = nullstr;
    if(mPasoriDevice == null)
      return nullstr;

    if(mUsbManager == null || mPasori == null)
      return nullstr;

    final UsbEndpoint[] endpoints = getEndpoints(mUsbManager,mPasori);
    if(endpoints == null){
      Log.d(TAG,"getEndpoints() == null");
      return nullstr;
    }

    final UsbDeviceConnection connection = mUsbManager.openDevice(mPasori);
    if(connection == null){
      Log.d(TAG,"openConnection() == null");
      return nullstr;
    }

    try {
      mPasoriDevice.init(connection,endpoints);
				
      byte[] version = mPasoriDevice.getVersion(connection, endpoints);
      String firmver = String.format("",version[0]);
      String protver = String.format("",version[1]);

      mPasoriDevice.RF(connection, endpoints,false);

      mActive = true;
      mPolling = true;
      int idm_count = 0;
      // idm_count starts at 0 and is advanced before the switch, so the first poll is FeliCa and
      // the polls then alternate with type A.
      while(mPolling) {
        if(mActive == false){
          Thread.sleep(100);
          continue;
        }
        switch(idm_count = (idm_count + 1) % 2){
        case 0: tagid = mPasoriDevice.polling_typeA(connection, endpoints); break;
        case 1: tagid = mPasoriDevice.polling_felica(connection, endpoints); break;
        }
        if(!"".equals(tagid)){
          break;
        }
        Thread.sleep(100);
      }
    } catch(TimeoutException e) {
    } catch(CommunicationError e){
      Log.d(TAG,e.getMessage());
    } catch(StatusError e){
      Log.d(TAG,e.getMessage());
    } catch(ProtocolException e){
    } catch(InterruptedException e){
    }
    // Runs after both normal exit and caught exceptions; its own checked errors are ignored so the
    // connection is still closed.
    try {
      mPasoriDevice.RF(connection,endpoints,false);
    } catch (TimeoutException e){
    } catch (ProtocolException e){
    } catch (StatusError e){
    }
    connection.close();
    return tagid;
  }

  /**
   * Only clears the flag, so the loop in getTagId exits at its next check, after any poll already
   * in progress finishes.
   */
  public boolean cancel(){
    mPolling = false;
    return true;
  }
  public void Resume() { mActive = true; }
  public void Pause() { mActive = false; }

  /**
   * Relies on pasoriModel returning -1 for any vendor and product pair it does not know.
   */
  public static boolean isPasori(UsbDevice dev) {
    int vendor =dev.getVendorId();
    int prodct =dev.getProductId();
    int model = pasoriModel(vendor, prodct);
    return model != -1;
  }

  public boolean isActive() {
    return mActive;
  }

  static class StatusError extends Exception {
    public StatusError(String p){ super(p); }
    /**
     * Builds the error text from the single status byte of a reply.
     */
    public static String message(byte b){ return "Status error " + String.format("",b); }
  }

  static class CommunicationError extends Exception {
    public CommunicationError(String p){ super(p); }
    public static String message(byte[] b){
      ByteBuffer buff = ByteBuffer.wrap(b,0,4);
      long errno = buff.getLong();
      return errstr(errno);
    }
    /**
     * Matches exact codes only, so a combined value such as 0x3, or the -1 status that inCommRf
     * uses for a short reply, falls through to UNKNOWN_ERROR.
     */
    private static String errstr(long code){
      if(code == 0x00000000) return "NO_ERROR";
      else if(code == 0x00000001) return "PROTOCOL_ERROR";
      else if(code == 0x00000002) return "PARITY_ERROR";
      else if(code == 0x00000004) return "CRC_ERROR";
      else if(code == 0x00000008) return "COLLISION_ERROR";
      else if(code == 0x00000010) return "OVERFLOW_ERROR";
      else if(code == 0x00000040) return "TEMPERATURE_ERROR";
      else if(code == 0x00000080) return "RECEIVE_TIMEOUT_ERROR";
      else if(code == 0x00000100) return "CRYPTO1_ERROR";
      else if(code == 0x00000200) return "";
      else if(code == 0x00000400) return "RF_OFF_ERROR";
      else if(code == 0x00000800) return "TRANSMIT_TIMEOUT_ERROR";
      else if(code == 0x80000000) return "RECEIVE_LENGTH_ERROR";
      else return "UNKNOWN_ERROR";
    }
  }

  static final int S330_VID  = 0x054c;
  static final int S330_PID  = 0x02e1;

  static final int S380_VID  = 0x054c;
  static final int S380_PID1 = 0x06c1;
  static final int S380_PID2 = 0x06c3;
  
  /**
   * Returns S330 or S380 for known id pairs and -1 otherwise. The S380 accepts two product ids
   * under the same vendor id.
   */
  public static int pasoriModel(
                                int vid,
                                int pid) {
    if (vid == S330_VID && pid == S330_PID) {
      return S330;
    }
    if (vid == S380_VID && (pid == S380_PID1 || pid == S380_PID2)) {
      return S380;
    }
    return -1;
  }
}
