/*
 * Shows a form for adding or editing a server entry and saves it through QBW_ServerController.
 * onCreate reads the intent action to pick one of three modes. It fills the fields from defaults,
 * from an edited QCL_Server or from a search-result QCL_Server, then binds the views and pushes
 * each field into its widget through the update methods. The remember-password and SSL buttons
 * flip "0"/"1" string flags and redraw. The title-bar done button reads the widgets back through
 * getServerEditText, stores the server and finishes with a result code. The intent action is read
 * again when saving, so it decides both how the form starts and whether the save creates or
 * updates a record.
 */
package com.zendavel.qmusic.serverlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.uicomponent.TitleBar;

public class ServerSetting extends Activity 
{

	public static final int REQUESTCODE_SERVERSETTING_ADDSERVER_GETSERVERNETWORKINFOLIST=0;
	public final static String ACTION_ADDSERVERMANUALLY="addservermanually";
	public final static String ACTION_ADDSERVERFROMSERVERSEARCH="addserverfromserversearch";
	public final static String ACTION_EDITSERVER="editserver";
	private static final int SOFTINPUT_SHOW = 0;
	private static final int SOFTINPUT_HIDE = 1;
	
	private static final String STRING_EMPTY =  "";
	private static final String DEFAULT_USERNAME =  "admin";
	private static final String DEFAULT_SYSTEM_PORT =  "8080";
	private static final String DEFAULT_WEB_PORT =  "80";
	private static final String DEFAULT_SYSTEM_PORT_FOR_SSL =  "443";
	private static final String DEFAULT_WEB_PORT_FOR_SSL =  "8081";
	/**
	 * Server passed in for ACTION_EDITSERVER. Its unique ID selects the record to update, and its
	 * host is compared on save to decide whether the stored addresses are kept.
	 */
	private QCL_Server serverEdit;
	/**
	 * Server passed in for ACTION_ADDSERVERFROMSERVERSEARCH. While it is non-null, toggling SSL
	 * keeps the discovered ports instead of resetting them to defaults.
	 */
	private QCL_Server serverFromServerSearch;
	private QCL_Server serverBtnDoneClicked;
	private TitleBar titlebar;
	private String servername;
	private String hostip;
	private String username = DEFAULT_USERNAME;
	private String userpassword = STRING_EMPTY;
	/**
	 * Plain and SSL ports are held separately so the port box can show whichever one matches ssl.
	 * Only port is saved, because getServerEditText overwrites it with whatever the box shows.
	 */
	private String port =DEFAULT_WEB_PORT;
	private String portSSL =DEFAULT_WEB_PORT_FOR_SSL;
	/**
	 * ssl and rememberPassword are "0"/"1" strings, and the update methods and click listeners
	 * compare against these exact literals.
	 */
	private String ssl="0";
    private String rememberPassword="1";
	private String localip=STRING_EMPTY;
	private String mycloudnas=STRING_EMPTY;
	private String ddns=STRING_EMPTY;
	private String externalip=STRING_EMPTY;
	

	//UI item
	private EditText editTextServerName=null;
	private EditText editTextServerHostIp=null;  
	private EditText editTextUserName=null;
	private EditText editTextUserPassword=null;
	private EditText editTextPort=null;
	private android.widget.LinearLayout domainIP;
	private TextView textViewLocalIp=null;
	private TextView textViewMycloudnas=null;
	private TextView textViewDdns=null;
	private TextView textViewExternalIp=null;
	private TextView textViewNoteSSLSupportCondition=null;
	private Button buttonRememberPassword=null;
	private Button buttonUseSSL=null;
	private CheckBox  checkBoxLoginImmediately=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_serverinfo_edit);
		 
		titlebar = (TitleBar)findViewById(R.id.include_title_bar);
		titlebar.setLeftBtnVisibility(View.VISIBLE);
		titlebar.setLeftBtnImg(this , R.drawable.navi_ico_back );
		titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
		titlebar.setRightBtnVisibility(View.VISIBLE);
		titlebar.setRightBtnText(this , R.string.str_done);
		titlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
		
		
		checkBoxLoginImmediately=(CheckBox) findViewById(R.id.checkBox_LoginImmediately); 
		
		// An intent with no action, or an edit or search intent with no "server" extra, throws
		// NullPointerException inside this block. It is only logged, and any field not yet
		// assigned keeps its default (user admin, web port 80, SSL off).
		try 
		{
			if ( this.getIntent().getAction().equals( ACTION_ADDSERVERMANUALLY ))
			{
				// default setting
				titlebar.setTitle(R.string.str_qmusic);
				checkBoxLoginImmediately.setChecked(true);
				
			}else if ( this.getIntent().getAction().equals(ACTION_EDITSERVER))
			{
				//getdatafromintent
				titlebar.setTitle(R.string.str_qmusic);
				checkBoxLoginImmediately.setChecked(false);
				
				serverEdit = (QCL_Server)this.getIntent().getExtras().get("server");
				servername=serverEdit.getName();
				hostip=serverEdit.getHost();  
				username=serverEdit.getUsername();
				userpassword=serverEdit.getPassword();
				rememberPassword=serverEdit.getDoRememberPassword(); 
				// A server saved without remembering its password opens with an empty password
				// box.
				if (rememberPassword.equals("0")){
					userpassword="";
				}
				localip=serverEdit.getFirstLocalIP();
				mycloudnas=serverEdit.getMycloudnas();
				ddns=serverEdit.getDDNS();
				externalip=serverEdit.getExternalIP();
				ssl=serverEdit.getSSL();
				// Only one stored port exists, so it fills the slot that matches the saved SSL
				// flag and the other slot keeps its default. For example, ssl "1" with port "443"
				// gives portSSL "443" and port "80".
				if (ssl.equals("1"))
				{
					portSSL = serverEdit.getPort();
				}
				else
				{
					port = serverEdit.getPort();
				}
			}else if ( this.getIntent().getAction().equals(ACTION_ADDSERVERFROMSERVERSEARCH))
			{
				//get data from intent
				titlebar.setTitle(R.string.str_add_nas);
				//default call login
				
				checkBoxLoginImmediately.setChecked(true);
				
				serverFromServerSearch = (QCL_Server)this.getIntent().getExtras().get("server");
				servername=serverFromServerSearch.getName();
				hostip=serverFromServerSearch.getHost();
				
				String nasFWVersion = serverFromServerSearch.getFWversion();

				// A non-negative web port from the search result selects the web ports. Otherwise
				// the ports depend on CommonResource.compareNASFWversion of "4.0.0" against the
				// reported firmware, falling back to 80 and 8081 when that comparison is negative.
				if (Integer.valueOf(serverFromServerSearch.getWebPort()) >= 0) 
				{
					if( serverFromServerSearch.getWebPort().equals("-1") )
						port = DEFAULT_WEB_PORT;
					else
						port = serverFromServerSearch.getWebPort();
					
					if( serverFromServerSearch.getWebSSLPort().equals("-1") )
						portSSL = DEFAULT_WEB_PORT_FOR_SSL;
					else
						portSSL = serverFromServerSearch.getWebSSLPort();
					
				} else 
				{
					if ( CommonResource.compareNASFWversion("4.0.0", nasFWVersion) >= 0) 
					{
						if( serverFromServerSearch.getSystemPort().equals("-1") )
							port = DEFAULT_WEB_PORT;
						else
							port = serverFromServerSearch.getSystemPort();
						
						if( serverFromServerSearch.getSystemSSLPort().equals("-1") )
							portSSL = DEFAULT_WEB_PORT_FOR_SSL;
						else
							portSSL = serverFromServerSearch.getSystemSSLPort();
						
					} else 
					{
						port = DEFAULT_WEB_PORT;
						portSSL = DEFAULT_WEB_PORT_FOR_SSL;
					}
				}
			}
		} catch (NullPointerException e) 
		{
			DebugLog.log(e);
		}
		
		int androidOSVersion = android.os.Build.VERSION.SDK_INT;
		editTextServerName=(EditText)findViewById(R.id.edittext_server_name); 
		editTextServerHostIp=(EditText)findViewById(R.id.edittext_server_hostip);
		editTextUserName=(EditText)findViewById(R.id.edittext_user_name);
		editTextUserPassword=(EditText)findViewById(R.id.edittext_user_password);
		editTextUserPassword.setOnEditorActionListener(new UserPasswordActionListener());
		
		buttonRememberPassword=(Button) findViewById(R.id.button_Remember_Password);
		buttonRememberPassword.setOnClickListener(new RememberPasswordOnClickListener());
		buttonUseSSL=(Button) findViewById(R.id.button_Use_SSL);
		buttonUseSSL.setOnClickListener(new UseSSLOnClickListener());
		editTextPort=(EditText)findViewById(R.id.edittext_port);
		domainIP=(LinearLayout)findViewById(R.id.linearLayout_DomainIP);
		textViewLocalIp=(TextView)findViewById(R.id.textview_localip);
		textViewMycloudnas=(TextView)findViewById(R.id.textview_mycloudnas);
		textViewDdns=(TextView)findViewById(R.id.textview_ddns);
		textViewExternalIp=(TextView)findViewById(R.id.textview_externalip);
		textViewNoteSSLSupportCondition=(TextView)findViewById(R.id.textview_noteSSLSupportCondition);
		// Below API level HONEYCOMB_MR1 the SSL toggle is disabled and the SSL note is made
		// visible.
		if (androidOSVersion <android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			buttonUseSSL.setEnabled(false);
			textViewNoteSSLSupportCondition.setVisibility(View.VISIBLE);
		}
		// These calls must follow the findViewById lookups above, since each one writes a field
		// parsed from the intent into its view.
		updateServerName();
		updateHostIP();
		updateUserName();
		updateUserPassword();
		updatePort();
		updateRememberPassword();
		updateSSL();
		updateHostNameAndExternalIp();
		// Keeps the soft keyboard closed when the screen opens, even though the form starts with
		// text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Shows port or portSSL depending on ssl. Any ssl value other than "0" counts as SSL here, and
	 * a null or empty port gives an empty box.
	 */
	private void updatePort()
	{
		if (ssl.equals("0"))
		{
			if (port != null && port.length()!=0)
			{
				editTextPort.setText(port);
			}
			else
			{
				editTextPort.setText(STRING_EMPTY);
			}
		}
		else
		{
			if (portSSL != null && portSSL.length()!=0)
			{
				editTextPort.setText(portSSL);
			}
			else
			{
				editTextPort.setText(STRING_EMPTY);
			}
		}
	}
	
	/**
	 * Only "1" draws the on image; any other value draws the off image.
	 */
	private void updateRememberPassword()
	{
		if (rememberPassword.equals("1"))
		{
			buttonRememberPassword.setBackgroundResource(R.drawable.plug_on);
		}
		else
		{
			buttonRememberPassword.setBackgroundResource(R.drawable.plug_off);
		}
	}
	
	private void updateSSL()
	{
		if (ssl.equals("1"))
		{
			buttonUseSSL.setBackgroundResource(R.drawable.plug_on);
		}
		else
		{
			buttonUseSSL.setBackgroundResource(R.drawable.plug_off);
		}
	}
	
	/**
	 * A null and an empty name both end as an empty box, so setText never receives null; the other
	 * text update methods follow the same rule.
	 */
	private void updateServerName()
	{
		if (servername != null && servername.length()!=0)
		{
			editTextServerName.setText(servername);
		}
		else
		{
			editTextServerName.setText(STRING_EMPTY);
		}
	}
	
	private void updateHostIP()
	{
		if (hostip != null && hostip.length()!=0)
		{
			editTextServerHostIp.setText(hostip);
		}
		else
		{
			editTextServerHostIp.setText(STRING_EMPTY);
		}
	}

	/**
	 * The address section is shown only when at least one of the four addresses is non-empty.
	 * Inside it, a value containing the text "null" is blanked, so a localip of "null" alone shows
	 * the section with every line empty.
	 */
	private void updateHostNameAndExternalIp()
	{
		if ((localip != null && localip.length()!=0) || (mycloudnas != null && mycloudnas.length()!=0) || 
				(ddns != null && ddns.length()!=0) || (externalip != null && externalip.length()!=0))
		{
			if (localip != null && localip.length()!=0 && !localip.contains("null"))
			{
	 			textViewLocalIp.setText(localip);
			}
	 		else
	 		{
	 			textViewLocalIp.setText(STRING_EMPTY);
	 		}
			// Scrolling movement lets a long address scroll inside its own text view.
			textViewLocalIp.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			if (mycloudnas != null && mycloudnas.length()!=0 && !mycloudnas.contains("null"))
			{
				textViewMycloudnas.setText(mycloudnas);
			}
	 		else
	 		{
	 			textViewMycloudnas.setText(STRING_EMPTY);
	 		}
			textViewMycloudnas.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			if (ddns != null && ddns.length()!=0 && !ddns.contains("null"))
			{
				textViewDdns.setText(ddns);
			}
	 		else
	 		{
	 			textViewDdns.setText(STRING_EMPTY);
	 		}
			textViewDdns.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			if (externalip != null && externalip.length()!=0 && !externalip.contains("null"))
	 		{
	 			textViewExternalIp.setText(externalip);
	 		}
	 		else
	 		{
	 			textViewExternalIp.setText(STRING_EMPTY);
	 		}
			textViewExternalIp.setMovementMethod(ScrollingMovementMethod.getInstance());
			domainIP.setVisibility(View.VISIBLE);
		}
		else
		{
			domainIP.setVisibility(View.GONE);
		}
	}
	
	private void updateUserName()
	{
		if (username != null && username.length()!=0)
		{
			editTextUserName.setText(username);
		}
		else
		{
			editTextUserName.setText(STRING_EMPTY);
		}
	}
	
	private void updateUserPassword()
	{
		if (userpassword != null && userpassword.length()!=0)
		{
			editTextUserPassword.setText(userpassword);
			
		}
		else
		{
			editTextUserPassword.setText(STRING_EMPTY);
		}
	}
	
	/**
	 * Builds a QCL_Server from the fields last read by getServerEditText, so it must run only
	 * after that method returns true.
	 */
	private void writeserverdataintodb()
	{
		// When an edit changes the host, the addresses from the old entry are cleared so they are
		// not stored with the new host. New servers have no serverEdit and keep their addresses.
		if ( hostip!=null && serverEdit!=null && !hostip.equals(serverEdit.getHost()))
		{
			externalip="";
			localip="";
			mycloudnas="";
			ddns="";
		}
		
		// Only port is passed; getServerEditText has already set it from the port box, whether SSL
		// is on or off.
		serverBtnDoneClicked=new	QCL_Server(servername, hostip, externalip, localip, mycloudnas, ddns,
												username, userpassword, ssl,rememberPassword,
												port);
	
		QBW_ServerController serverController=new QBW_ServerController( ServerSetting.this );
		
		// The intent action decides between inserting a new record and replacing the record that
		// has serverEdit's unique ID.
		if ( getIntent().getAction().equals(ACTION_ADDSERVERMANUALLY) || getIntent().getAction().equals(ACTION_ADDSERVERFROMSERVERSEARCH))
		{
			serverController.newServer(serverBtnDoneClicked);
		}
		else if ( getIntent().getAction().equals(ACTION_EDITSERVER) )
		{
			serverController.updateServer(serverEdit.getUniqueID(), serverBtnDoneClicked);
		}
	}
	
	/**
	 * Reads every widget back into the fields and validates them in one pass, adding one message
	 * line per problem so the user sees all of them at once. For example, an empty name and an
	 * empty port give a two-line dialog and a false result.
	 */
	private boolean getServerEditText()
	{
		boolean checkFlag = true;
		String alarmString = STRING_EMPTY;

		if (editTextServerName != null && String.valueOf( editTextServerName.getText() ).length()>0 )
		{
			servername = String.valueOf( editTextServerName.getText() );
			DebugLog.log("Serve Name: "+servername);
		}
		else
		{
			alarmString += this.getResources().getString( R.string.str_no_server_name )+"\n";
			DebugLog.log("Create faild: No server name");
			checkFlag = false;
		}
		
		if (editTextServerHostIp != null && String.valueOf( editTextServerHostIp.getText() ).length()>0)
		{
			
			hostip = String.valueOf( editTextServerHostIp.getText() );
			if ( hostip != null)
			{
				// All whitespace is removed, so " my.host " becomes "my.host".
				hostip = hostip.replaceAll("\\s", "");
			}
			DebugLog.log("Server Host/IP: "+ hostip);
		}
		else
		{
			alarmString += this.getResources().getString(R.string.str_no_server_host)+"\n";
			DebugLog.log("Create faild: No server host");
			checkFlag = false;
		}
		
		if (editTextUserName != null && String.valueOf( editTextUserName.getText() ).length()>0 )
		{
			username = String.valueOf( editTextUserName.getText() );
			DebugLog.log("User Name: "+username);
			
		}else 
		{
			// A user name is required only while remember-password is on; otherwise an empty box
			// saves an empty name.
			if ( rememberPassword.equals("1") )
			{
				alarmString += this.getResources().getString(R.string.str_no_username)+"\n";
				DebugLog.log("Create faild: No user name");
				checkFlag = false;
			} 
			else
			{
				username =STRING_EMPTY;
			}
		}
		
		if (editTextUserPassword != null && String.valueOf( editTextUserPassword.getText() ).length()>0 )
		{
			userpassword = String.valueOf( editTextUserPassword.getText() );
			// The password itself is kept out of the log.
			DebugLog.log("User password: ******");
		}
		else
		{
			// An empty password is accepted and does not fail validation.
			userpassword = STRING_EMPTY;
		}
		
		if (editTextPort != null && String.valueOf( editTextPort.getText() ).length()>0)
		{
			
			port = String.valueOf( editTextPort.getText() );
			DebugLog.log("Port: "+ port);
		}
		else
		{
			alarmString += this.getResources().getString(R.string.str_no_port_value)+"\n";
			DebugLog.log("Create faild: No port value");
			checkFlag = false;
		}
		
		if (!checkFlag)
		{
			// The dialog is shown only on failure, and the caller then stays on the form.
			alarm(alarmString , this.getCurrentFocus() );
		}
		
		return checkFlag;
	}
	
	/**
	 * Shows a non-cancelable dialog whose single confirm button just dismisses it, leaving the
	 * form open for correction.
	 */
	private void alarm(String Text, View currentFocusView ) 
	{
		
		new AlertDialog.Builder( ServerSetting.this )
		.setCancelable(false)
		.setTitle( R.string.app_name )
		.setMessage( Text )
		.setPositiveButton( getResources().getString( R.string.str_confirm ), 
				new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog , int which) 
						{
							dialog.dismiss();
							
						}
					})
		.create()
		.show();
	}
	
	class RememberPasswordOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			// Flips between "1" and "0"; any other value becomes "1".
			boolean isRememberPwd =  rememberPassword.equals("1")?true:false ;
			rememberPassword = isRememberPwd?"0":"1";
			updateRememberPassword();
		}
		
	}
	
	class UseSSLOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			// Flips between "1" and "0"; any other value becomes "1".
			boolean useSSL =  ssl.equals("1")?true:false ;
			ssl = useSSL?"0":"1";
			
			// For a manually added or edited server, switching modes resets the newly selected
			// port to its default. For example, turning SSL on sets portSSL to "8081" and the box
			// shows it. Servers from a search keep their discovered ports.
			if (serverFromServerSearch == null)
			{
				if (ssl.equals("1"))
					portSSL = STRING_EMPTY + DEFAULT_WEB_PORT_FOR_SSL;
				else
					port = STRING_EMPTY + DEFAULT_WEB_PORT;
			}
			// updatePort must run after the flag change so the box shows the port for the new
			// mode.
			updatePort();
			updateSSL();
		}
		
	}
	
	class TitlebarLeftBtnOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			hideSoftInput();
			// Leaves without saving and reports RESULT_CANCELED to the caller.
			ServerSetting.this.setResult( RESULT_CANCELED );
			ServerSetting.this.finish();
		}
		
	}
	
	
	class TitlebarRightBtnOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			hideSoftInput();
			
			// If validation fails, nothing is saved and the form stays open; the alert from
			// getServerEditText is already on screen.
			if ( getServerEditText() )
			{
				writeserverdataintodb();
				// With login-immediately checked, the caller receives result code 100 instead of
				// RESULT_OK.
				if ( checkBoxLoginImmediately!=null && checkBoxLoginImmediately.isChecked())
					ServerSetting.this.setResult(100);
				else
					ServerSetting.this.setResult( RESULT_OK );
				ServerSetting.this.finish();
			}
		}
		
	}
	
	class UserPasswordActionListener implements TextView.OnEditorActionListener
	{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(ServerSetting.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// Returning false leaves the editor action to its default handling after the keyboard
			// is hidden.
			return false;
		}
		
	}
	
	/**
	 * Every view in the activity window carries the same window token, so the server name field's
	 * token hides the keyboard whichever field has focus.
	 */
	private void hideSoftInput()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText())
        {
        	DebugLog.log("Software Keyboard was shown");
        	imm.hideSoftInputFromWindow(editTextServerName.getWindowToken(), 0); 
        }
        else
        {
        	DebugLog.log("Software Keyboard was not shown");
        }
	}
}
