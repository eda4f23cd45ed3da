package oracle.jdevimpl.runner.uidebug.debuggee;

import java.io.IOException;

import oracle.jdevimpl.runner.uidebug.comm.DebugStream;

/**
 * This is the base class for all request objects.
 */
public abstract class Request
{
  private int _nReqID;
  private int _nReqType;

  /**
   * Debuggee calls readParam on its reader thread, then doIt and writeReply on the Swing event
   * thread.
   */
  public Request(int nReqID,
                 int nReqType)
  {
    _nReqID = nReqID;
    _nReqType = nReqType;
  }

  public int getReqID()
  {
    return _nReqID;
  }

  protected int getRequestType()
  {
    return _nReqType;
  }

  /*
   * Read function, must be overridden
   */
  public abstract void readParam(DebugStream stream) throws IOException;

  /*
   * Functional interface
   */
  public abstract void doIt();

  /**
   * Write function, must be overridden
   */
  public abstract void writeReply(DebugStream stream) throws IOException;
}
