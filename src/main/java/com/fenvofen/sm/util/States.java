package com.fenvofen.sm.util;

/**
 * This class define the response state.
 * <p>
 * <strong>Summary Of HTTP Status Code:</strong>
 * <pre>
 * <table border="1">
 * 	<tr>
 * 		<th>Value</th>
 * 		<th>Description</th>
 * 		<th>Supplement</th>
 * 	</tr>
 * 
 * 	<tr>
 * 		<td>200</td><td>Success.</td>
 * 		<td>***</td>
 * 	</tr>
 * 
 * 	<tr>
 * 		<td>301</td><td>Not login.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>302</td><td>login failure.</td>
 * 		<td>login information is error.</td>
 * 	</tr>
 * 	<tr>
 * 		<td>303</td><td>login failure.</td>
 * 		<td>kicked out by another login.</td>
 * 	</tr>
 * 	<tr>
 * 		<td>304</td><td>Webrtc connect error.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>400</td><td>unknow exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>401</td><td>IO exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>402</td><td>Server exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>403</td><td>Disk space not enough exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>404</td><td>Socket close exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>405</td><td>USB not found exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>406</td><td>Database not open exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>407</td><td>Bad character exception.</td>
 * 		<td></td>
 * 	</tr>
 * 	
 * 	<tr>
 * 		<td>500</td><td>Command error.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>501</td><td>Undefined command.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>502</td><td>The param of command is not correct.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>503</td><td>Command failure.</td>
 * 		<td></td>
 * 	</tr>
 * 	<tr>
 * 		<td>504</td><td>Not execute the command, because the APP terminated.</td>
 * 		<td></td>
 * 	</tr>
 * </table>
 * </pre>
 */
public class States {
	/* response state begin */
	public static final int STATE_SUCCESS             = 200;   // Success.
	
	public static final int STATE_NOT_LOGIN           = 301;   // Not login.
	public static final int STATE_LOGIN_FAIL          = 302;   // login failure.
	public static final int STATE_LOGIN_KICK_OUT      = 303;   // login failure, because being was kicked out by another one at other earlier.
	public static final int STATE_WEBRTC_CONNECT_ERROR= 304;   // webrtc connect error.

	/* exception begining. */
	public static final int STATE_EXCEPTION           = 400;   // Unknow exception.
	public static final int STATE_IO_EXCEPTION        = 401;   // IO exception.
	public static final int STATE_SERVER_EXCEPTION    = 402;   // Server exception.
	public static final int STATE_DISK_SPACE_EXCEPTION= 403;   // Disk space not enough exception.
	public static final int STATE_SOCKET_CLOSE_EXCEPTION = 404;// Socket close exception.
	public static final int STATE_USB_NOT_FOUND_EXCEPTION = 405;// USB not found exception.
	public static final int STATE_DATABASE_NOT_OPEN_ERROR = 406;// Database not open exception.
	public static final int STATE_BAD_CHARACTER = 407;// Bad characters exist exception.
	/* exception ending. */

	public static final int STATE_COMMAND             = 500;   // Command error.
	public static final int STATE_COMMAND_UNDEFINED   = 501;   // Undefined command.
	public static final int STATE_COMMAND_BAD_PARAM   = 502;   // The param of command is error.
	public static final int STATE_COMMAND_FAILED      = 503;   // Command failure.
	public static final int STATE_COMMAND_NOT_EXECUTE = 504;   // Not execute the command, because the APP terminated.
	/* response state end */
}
