package oracle.jdevimpl.runner.uidebug;

public interface Constants {
  
  /**
   * Magic # for the debug message protocol, so that a client knows it communicates with a client that knows how to read messages.
   */
  public static final int PROTOCOL_MAGIC       = 0x00016675;
  
  /**
   * Protocol version #, so clients can do compatibility checking.
   */
  public static final int PROTOCOL_VER         =  3; 
  
  /**
   * Request codes sent between both sides of the protocol. The numbers are part of the wire
   * format, so existing values must not be renumbered.
   */
  public static final int REQ_TYPE_FULL_TREE         = 1;
  public static final int REQ_TYPE_VISIBLE           = 2;
  public static final int REQ_TYPE_ADD_LISTENER      = 3;
  public static final int REQ_TYPE_REMOVE_LISTENER   = 4;
  public static final int REQ_TYPE_PERIODIC_UPDATE   = 5;
  public static final int REQ_TYPE_HIGHLIGHT         = 6;
  public static final int REQ_TYPE_VALIDATE          = 7;
  public static final int REQ_TYPE_FIND_EVENT_TYPES       = 8;
  public static final int REQ_TYPE_FIND_OBJECT_LISTENERS  = 9;

  /**
   * Highlight modes, also sent as plain ints. Both sides must agree on each value.
   */
  public static final int HIGHLIGH_SHOW        = 0;
  public static final int HIGHLIGH_HIDE        = 1;
  public static final int HIGHLIGH_FLASH       = 2;
  
  public static final int MSG_TYPE_LISTENER    = 100;      
  
  public static final int PORT                 = 4030;
  
}
