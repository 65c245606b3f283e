/*
 * Defines the line-based protocol vocabulary shared with an authd server: version numbers, command
 * prefixes the client sends, reply prefixes, and numeric reply codes. AuthdClient builds each
 * command by concatenating a prefix with its argument. It then dispatches on the leading integer
 * of each reply line. Reply codes fall into hundreds bands: 2xx success, 3xx further input needed,
 * 4xx temporary failure, 5xx failure, and 6xx ticket data.
 */
package com.vmware.beacon.websocket;

/**
 * Contains the protocol information for communicating to an authd service.
 *
 */
public interface Authd {
   final static int VMAUTHD_VERSION_MAJOR = 1;
   final static int VMAUTHD_VERSION_MINOR = 10;
   final static int VMAUTHD_COMPATIBLE_VERSION_MAJOR = 1;   // authd versions we claim compatibilty
   final static int VMAUTHD_COMPATIBLE_VERSION_MINOR = 0;   // with (1.x)

   /**
    * Command prefixes end in a space so that one argument can be appended directly. For example,
    * CONNECT plus a config file plus " mks" gives "CONNECT <cfg> mks".
    */
   final static String VMAUTHD_CONNECT_COMMAND = "CONNECT ";
   final static String VMAUTHD_CONNECT_NOSTART_COMMAND = "CONNECT_NOSTART ";
   final static String VMAUTHD_CONNECT_VPXA_COMMAND = "CONNECT_VPXA ";
   final static String VMAUTHD_GLOBAL_COMMAND = "GLOBAL ";
   final static String VMAUTHD_MUNGED_PASSWD_COMMAND = "XPAS ";
   final static String VMAUTHD_PROXY_COMMAND = "PROXY ";
   final static String VMAUTHD_SESSION_COMMAND = "SESSION ";
   final static String VMAUTHD_START_COMMAND = "START ";
   final static String VMAUTHD_START_DEBUG_COMMAND = "STARTDEBUG ";
   // Command that will contain the thumbprint for the session
   final static String VMAUTHD_THUMBPRINT_COMMAND = "THUMBPRINT ";
   final static String VMAUTHD_TOKENKEY_COMMAND = "TOKENKEY ";       // Command that will contain the token key.
   final static String VMAUTHD_PLAINTEXT_PASSWD_COMMAND = "PASS ";  // Answer to a NEEDPASSWD reply after "USER"

   /**
    * AuthdClient sends USER with the ticket as its argument. It expects either a 331 reply, which
    * it answers with PASS and the same ticket, or a 230 reply.
    */
   final static String VMAUTHD_USER_COMMAND = "USER ";
   // Prefixes for command replies
   final static String VMAUTHD_CONNECT_MSG = "200 Connect ";
   final static String VMAUTHD_HELLO_MSG = "220 VMware Authentication Daemon Version ";
   final static String VMAUTHD_STARTED_MSG = "200 Start ";
   /**
    * The text after this prefix holds a comma-separated ticket, host and port. AuthdClient logs
    * only the prefix of such lines.
    */
   final static String VMAUTHD_TICKET_MSG = "630 Ticket ";
   final static int VMAD_F_SYNTAX = 0;
   final static int VMAD_F_INF = 10;            // informational
   final static int VMAD_F_CONNECT = 20;        // connection oriented
   final static int VMAD_F_AUTH = 30;           // authentication
   final static int VMAD_F_PERM = 50;           // server perm state
   // Pseudo-Text Reply Codes
   final static int VMAD_T_SUCCESS = 200;   // command succeeded
   final static int VMAD_T_INPUTREQ = 300;  // further input required
   final static int VMAD_T_ERROR = 400;     // temporary failure
   final static int VMAD_T_FAIL = 500;      // permanent failure
   final static int VMAD_T_TICKET = 600;    // ticket info
   // Reply Codes
   final static int VMAD_OK = 200;
   final static int VMAD_GOODBYE = 221;
   final static int VMAD_WELCOME = 220;
   final static int VMAD_LOGINOK = 230;
   final static int VMAD_TICKET = 630;

   /**
    * AuthdClient has no case for any value of 500 or above. Such replies reach its default branch
    * and become an AuthdException, because the code is at least 500.
    */
   final static int VMAD_NEEDPASSWD = 331;
   final static int VMAD_TICKETERROR = 513;
   final static int VMAD_VMSERVERDPROBLEM = 512;
   final static int VMAD_VMSTARTPROBLEM = 511;
   final static int VMAD_CONFIGPROBLEM = 510;
   final static int VMAD_CONNECTPROBLEM = 514;
   // Syntax errors
   final static int VMAD_BADCOMMAND = 500;
   final static int VMAD_BADARGS = 501;
   final static int VMAD_MALFORMED = 502;
   final static int VMAD_USERFIRST = 503;
   // Authorization errors
   final static int VMAD_NOTLOGGEDIN = 530;
   // Permission errors
   final static int VMAD_NOACCESS = 550;
   final static int VMAD_NOTREGISTERED = 551;
   final static int VMAD_VMBUSY = 552;
   final static int VMAD_NOSUCHVM = 553;
   final static int VMAD_NOSUCHSERVICE = 554;
   // Extensions
   final static String VMAUTHD_VMXARGS_SUPPORTED = "VMXARGS supported";

   // Escape character.
   final static char VMAUTHD_ESCAPE_CHARACTER = '%';
   final static String VMAUTHD_BANNER_COMMAND = "BANNER ";
   final static String VMAUTHD_CONNECT_ARGV_COMMAND = "CONNECT_ARGV ";
   final static String VMAUTHD_CONNECT_DEBUG_ARGV_COMMAND = "CONNECT_DEBUG_ARGV ";
   final static String VMAUTHD_CONNECT_STATS_ARGV_COMMAND = "CONNECT_STATS_ARGV ";
   // Shared secret used for connecting to authd in a non-SSL way
   final static String AUTHD_CNX_SECRET = "InSeCuRe";
}
