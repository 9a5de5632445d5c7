/*
 * Runs a bound Android service that takes client requests through a Messenger and drives an ELM327
 * adapter connector with them. ClientMessageHandler turns each request into connector calls and
 * sets commandState. The connector reports back through DeviceEventHandler, which picks the next
 * state from the accepted or not-accepted index stored on the command that was answered.
 * sendCommandToDevice then sends the command for that state when the connector has just connected
 * (event 6) or is awaiting commands (event 50), so the chain advances one command per reply. Both
 * handlers share commandState, moduleIndex, the module list and the command queues, and every
 * result goes out through sendToClients, which buffers messages while no client can take them.
 */
package com.garnetia.opldtcreader;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.crashlytics.android.Crashlytics;
import com.garnetia.bluetooth.AppLog;
import com.garnetia.bluetooth.CommandFactory;
import com.garnetia.bluetooth.CommandResult;
import com.garnetia.bluetooth.ConnectorCommand;
import com.garnetia.bluetooth.ConnectorParams;
import com.garnetia.bluetooth.DataItem;
import com.garnetia.bluetooth.ELM327Connector;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint suppression covers the String.format calls below that are made without an explicit
 * Locale.
 */
@SuppressLint("DefaultLocale")
public class ELM327Service extends Service {

	/**
	 * True from onCreate until onDestroy; it is static so isRunning can report it without a
	 * service instance, and event 100 leaves foreground mode once it is false.
	 */
	private static boolean running = false;

	/**
	 * Connector for the adapter; onStartCommand replaces it, a connect request creates it when it
	 * is null, and request 29, event 7 and onDestroy set it to null.
	 */
	private ELM327Connector elmConnection;

	/**
	 * Factory that builds DiagnosticModule objects and also yields the command and data-item
	 * sequences walked by states 40 and 50; request 25 and a parsed VIN set it.
	 */
	private ModuleBase module;

	/**
	 * Vehicle identity from a parsed VIN or from request 25; while it is null, request 16 answers
	 * with status 6 and payload 8.
	 */
	private VehicleId vehicleProfile;
	String tag = "ELM327Service";

	/**
	 * Handler of incoming messages from clients.
	 */
	class ClientMessageHandler extends Handler {

		/**
		 * Dispatches on msg.what. msg.obj carries the request's argument and is cast per case (a
		 * client key, ConnectorParams, a module address, a ModuleInfo, a function name or a list);
		 * msg.replyTo is the client's Messenger.
		 */
		@Override
		public void handleMessage(Message msg) {
			AppLog.error(tag, "handleMessage: " + msg.what);
			switch (msg.what) {
			case 1:
				AppLog.error(tag, "what: SERVICE_REGISTER_CLIENT");
				AppLog.error(tag, "ReplayTo:"
						+ msg.replyTo);
				// Clients are deduplicated by the key in msg.obj, so registering twice with one
				// key adds no second Messenger, though the status and the buffer replay below
				// still run.
				if (!clientKeys.contains(msg.obj)) {
					clients.add(msg.replyTo);
					clientKeys.add(msg.obj);
				}
				AppLog.error(tag, "Connected Clients: "
						+ clients.size());
				sendStatus(1);
				/**
				 * Send Messages from buffer
				 */
				// Only the messages buffered so far; one that fails again stays for the next client.
				for (int count = bufferedMessages.size(); count > 0; count--) {
					AppLog.error(tag,"sendMessageToUI() from buffer");
					sendToClients(bufferedMessages.get(0).getWhat(),
							bufferedMessages.get(0).getPayload());
					bufferedMessages.remove(0);
				}
				break;
			case 2:
				AppLog.error(tag, "what: SERVICE_UNREGISTER_CLIENT");
				// Unregistering any client also stops the adapter, whatever clients remain.
				clients.remove(msg.replyTo);
				clientKeys.remove(msg.obj);
				if (elmConnection != null) {
					elmConnection.stopAdapter();
				}
				AppLog.error(tag, "Connected Clients: "
						+ clients.size());
				break;
			case 3: {
				AppLog.error(tag, "what: SERVICE_CONNECT_TO_DEVICE");
				// State 0 makes the next sendCommandToDevice begin the full initialization chain
				// with the reset command. When already connected the chain starts at once;
				// otherwise it starts when the connector reports event 6.
				commandState = 0;
				if (elmConnection != null && elmConnection.isConnected()) {
					sendCommandToDevice();
				} else {
					if (elmConnection == null) {
						elmConnection = new ELM327Connector(getBaseContext(),
								handler);
						
						selectedDevice = (ConnectorParams) msg.obj;
						elmConnection.connect(selectedDevice);
					} else {	
						selectedDevice = (ConnectorParams) msg.obj;
						elmConnection.connect((ConnectorParams) msg.obj);
					}
				}
			}
				break;
			case 16: {
				AppLog.error(tag, "what: SERVICE_GET_VIN_DATA");
				if (vehicleProfile != null) {
					sendToClients(16, vehicleProfile);
				} else {
					sendToClients(6, 8);
				}
			}
				break;
			case 21: {
				AppLog.error(tag, "what: SERVICE_TEST_DEVICE");
				// In state 1000 every queued test command is sent with all three indices at 1000,
				// so the state stays put until the queue is empty.
				commandState = 1000;
				// Seventeen commands are queued. After the first is sent, clients get message 21
				// with 16 remaining, and message 21 with -1 once the queue is drained.
				testCommands.clear();
				testCommands.add(CommandFactory.resetCommand);
				testCommands.add(CommandFactory.echoOffCommand);
				testCommands.add(CommandFactory.linefeedsOffCommand);
				testCommands.add(CommandFactory.spacesOnCommand);
				testCommands.add(CommandFactory.headersOnCommand);
				testCommands.add(CommandFactory.protocolCommand);
				testCommands.add(CommandFactory.adaptiveTimingCommand);
				testCommands.add(CommandFactory.memoryOffCommand);
				testCommands.add(CommandFactory.dlcOffCommand);
				testCommands.add(CommandFactory.defaultTimeoutCommand);
				testCommands.add(CommandFactory.canAutoFormatCommand);
				testCommands.add(CommandFactory.canFlowControlCommand);
				testCommands.add(CommandFactory.identifyCommand);
				testCommands.add(CommandFactory.receiveAddressCommand(0x7e8));
				testCommands.add(CommandFactory.receiveMaskCommand(0x7ff));
				testCommands.add(CommandFactory.headerCommand(0x7e0));
				testCommands.add(CommandFactory.resetCommand);
				// Unlike request 3, this path does not record selectedDevice.
				if (elmConnection != null && elmConnection.isConnected()) {
					sendCommandToDevice();
				} else {
					if (elmConnection == null) {
						elmConnection = new ELM327Connector(getBaseContext(),
								handler);
						
						elmConnection.connect((ConnectorParams) msg.obj);
					} else {	
						elmConnection.connect((ConnectorParams) msg.obj);
					}
				}
			}
				break;
			case 17: {
				// Replies with the current module list as message 7.
				sendToClients(7, modules);
			}
				break;
			case 7: {
				AppLog.error(tag, "what: SERVICE_CONNECT_TO_MODULE");
				// Status 18 announces the attempt before the module is looked up.
				sendStatus(18);
				moduleIndex = findModuleIndex((int) msg.obj);
				// An address not in the list is reported as status 20, as in case 18.
				if (moduleIndex == -1) {
					sendStatus(20);
					break;
				}
				// Earlier data is cleared and the module's init requests and data messages are
				// queued. State 201 drains the init queue, then the data queue, then sends start
				// communication and moves to 202, which publishes the module as message 9.
				modules.get(moduleIndex).clearData();
				AppLog.error(
						tag,
						String.format("%s %02X", "Connecting To Module: ",
								modules.get(moduleIndex).getModuleAddress()));
				pendingCommands.clear();
				pendingCommands.addAll(modules.get(moduleIndex).getInitRequests());
				moduleDataCommands.clear();
				moduleDataCommands.addAll(modules.get(moduleIndex).getMessages());
				// With no init requests, the tester present message opens the exchange instead;
				// either way its reply is routed into state 201.
				if (pendingCommands.size() > 0) {
					sendCommand(pendingCommands.get(0).setMessageIndex(201)
							.setAcceptedIndex(201).setNotAcceptedIndex(201));
					pendingCommands.remove(0);
				} else {
					sendCommand(modules.get(moduleIndex)
							.getTesterPresentMessage().setMessageIndex(201)
							.setAcceptedIndex(201).setNotAcceptedIndex(201));
				}
			}
				break;
			case 25: {
				AppLog.error(tag, "what: SERVICE_CREATE_MODULES_FROM_DB");
				// Modules are rebuilt from the ModuleInfo payload rather than discovered: one per
				// entry in its address map. Both manufacturer branches build the same factory.
				modules.clear();
				ModuleInfo moduleInfo = (ModuleInfo) msg.obj;
				vehicleProfile = new VehicleId(moduleInfo.getVin(), moduleInfo.getContext());
				switch (moduleInfo.getManufacturer()) {
				case "GM":
					module = new ModuleFactory();
					break;
				default:
					module = new ModuleFactory();
					break;
				}

				for (int address : moduleInfo.getModules().keySet()) {
					modules.add(module.createModule(address,
							moduleInfo.getModules().get(address), moduleInfo.getManufacturer()));
				}
				// Status 7 tells clients the rebuilt list is ready.
				sendStatus(7);
			}
				break;
			case 18: {
				try {
					// Selects the module by address and sends it with the vehicle profile. The
					// catch reports status 20 and logs the requested address and every known
					// module.
					moduleIndex = findModuleIndex((int) msg.obj);
					sendToClients(9, modules.get(moduleIndex));
					sendToClients(16, vehicleProfile);
				} catch (ArrayIndexOutOfBoundsException e) {
					sendStatus(20);

					AppLog.error(tag, ", SERVICE_OBD_MODULE_NOT_CONNECTED, ModuleIndex: "
							+ msg.obj);
					AppLog.error(tag, ", SERVICE_OBD_MODULE_NOT_CONNECTED, ModulesCount: "
							+ modules.size());
					for (DiagnosticModule module : modules) {
						AppLog.error(tag, "SERVICE_OBD_MODULE_NOT_CONNECTED, Module: "
								+ module.toString());
					}
				}
			}
				break;
			case 19: {
				// Ignored unless a module is selected, as the function requests below.
				if (moduleIndex >= 0 && moduleIndex < modules.size()) {
					// Status 19 goes out first. The clear request carries message index 200, so
					// its reply is stored through the module data path and then moves to state
					// 201. When the module's queues are already drained, 201 sends start
					// communication and 202 publishes the module again.
					sendStatus(19);
					sendCommand(modules.get(moduleIndex).getClearDtcMessage()
							.setMessageIndex(200).setAcceptedIndex(201).setNotAcceptedIndex(201));
				}
			}
				break;
			case 11: {
				AppLog.error(tag, "what: SERVICE_CLOSE");
				// The connector is closed only when no client keys remain; the service stops
				// either way.
				if (clientKeys.size() == 0 && elmConnection != null) {
					elmConnection.disconnect();
				}
				stopSelf();
			}
				break;
			case 30: {
				AppLog.error(tag, "SERVICE_LOAD_MODULES_FUNCTIONS");
				if (moduleIndex >= 0 && moduleIndex < modules.size()) {
					// With no valid selection, the function list is dropped.
					modules.get(moduleIndex).setFunctions(
							(ArrayList) msg.obj);
				}
			}
				break;
			case 32: {
				AppLog.error(tag, "SERVICE_MODULE_FUNCTION_ON");
				// Any running keep-alive timer is cancelled first. A cancelled java.util.Timer
				// cannot be rescheduled, so a new TesterPresentTimer is built when the module
				// needs one.
				if (testerPresent != null) {
					testerPresent.stop();
					testerPresent = null;
				}
				if (moduleIndex >= 0 && moduleIndex < modules.size()) {
					functionMessages.clear();
					functionMessages.addAll(modules.get(moduleIndex)
							.getOnRequests((String) msg.obj, msg.arg1));
					// State 105 sends the on requests one per reply. The timer is built here but
					// started in state 105 only after the last request goes out; it then sends the
					// module's read-data message every 1200 ms with all indices at 5000.
					commandState = 105;
					if (modules.get(moduleIndex).isTesterPresent()) {
						testerPresent = new TesterPresentTimer(1200, modules
								.get(moduleIndex).getReadDataMessage(), 5000);
					}
					sendCommandToDevice();
				}
			}
				break;
			case 33: {
				AppLog.error(tag, "SERVICE_MODULE_FUNCTION_OFF");
				if (testerPresent != null) {
					testerPresent.stop();
					testerPresent = null;
				}
				if (moduleIndex >= 0 && moduleIndex < modules.size()) {
					functionMessages.clear();
					functionMessages.addAll(modules.get(moduleIndex)
							.getOffRequests((String) msg.obj, msg.arg1));
					// Same sequence as request 32, using the off requests.
					commandState = 105;
					if (modules.get(moduleIndex).isTesterPresent()) {
						testerPresent = new TesterPresentTimer(1200, modules
								.get(moduleIndex).getReadDataMessage(), 5000);
					}
					sendCommandToDevice();
				}
			}
				break;
			case 29:
			{
				// Drops the connector entirely, so the next connect request creates a new one.
				if (elmConnection != null) {
					elmConnection.disconnect();
					elmConnection = null;
				}
			} break;
			case 34: {
				AppLog.error(tag, "SERVICE_MODULE_FUNCTION_EXIT");
				if (testerPresent != null) {
					testerPresent.stop();
					testerPresent = null;
				}
				if (moduleIndex >= 0 && moduleIndex < modules.size()) {
					functionMessages.clear();
					ArrayList<DataItem> functionMessageList = modules.get(moduleIndex)
							.getExitRequests((String) msg.obj, msg.arg1);
					// When getExitRequests returns null, nothing is queued or sent and
					// commandState keeps its value.
					if (functionMessageList != null) {
						functionMessages.addAll(functionMessageList);
						commandState = 105;
						sendCommandToDevice();
					}
				}
			}
				break;
			case 31: {
				AppLog.error(tag, "SERVICE_GET_MODULES_FUNCTIONS");
				// Answers with the selected module only when its address matches the requested
				// one; otherwise message 9 carries null.
				if (moduleIndex >= 0 && moduleIndex < modules.size()
						&& modules.get(moduleIndex).getModuleAddress() == (int)msg.obj)
				{
					sendToClients(9, modules.get(moduleIndex));
				}else
				{
					sendToClients(9, null);
				}
			}
				break;
			default:
				AppLog.error(tag, "what: UNKNOW_REQUEST");
			}
		}
	}

	/**
	 * Receives every connector event. It is passed to each ELM327Connector this service creates,
	 * and the keep-alive timer posts its sends to it.
	 */
	private Handler handler = new DeviceEventHandler();
	/**
	 * Last device passed with request 3.
	 */
	private ConnectorParams selectedDevice;
	/**
	 * Current keep-alive timer, or null. Each function request replaces it, and onDestroy stops
	 * it.
	 */
	private TesterPresentTimer testerPresent;

	class DeviceEventHandler extends Handler {

		/**
		 * Any event carrying a CommandResult is first forwarded to clients as message 10. The
		 * three indices of the answered command are then read for logging and for the test check
		 * in event 9, and msg.what selects the handling.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Each event starts by allowing sends; the failure paths below clear the flag again.
			readyToSend = true;
			int messageIndex = 0;
			if (msg.obj instanceof CommandResult) {
				sendToClients(10, msg.obj);
				int acceptedIndex = 0;
				int notAcceptedIndex = 0;
				if (((CommandResult) msg.obj).getCommand() instanceof DataItem) {
					messageIndex = ((DataItem) ((CommandResult) msg.obj)
							.getCommand()).getMessageIndex();
					acceptedIndex = ((DataItem) ((CommandResult) msg.obj)
							.getCommand()).getAcceptedIndex();
					notAcceptedIndex = ((DataItem) ((CommandResult) msg.obj)
							.getCommand()).getNotAcceptedIndex();
				} else if (((CommandResult) msg.obj).getCommand() instanceof ConnectorCommand) {
					messageIndex = ((ConnectorCommand) ((CommandResult) msg.obj)
							.getCommand()).getMessageIndex();
					acceptedIndex = ((ConnectorCommand) ((CommandResult) msg.obj)
							.getCommand()).getAcceptedIndex();
					notAcceptedIndex = ((ConnectorCommand) ((CommandResult) msg.obj)
							.getCommand()).getNotAcceptedIndex();
				}
				AppLog.error(tag, "messageIndex: " + messageIndex);
				AppLog.error(tag, "acceptedIndex: " + acceptedIndex);
				AppLog.error(tag, "notAcceptedIndex: " + notAcceptedIndex);
			}
			switch (msg.what) {
			case 9:
				AppLog.error(tag,
						"EVENT_INCOMING_RESPONSE");
				CommandResult result = (CommandResult) msg.obj;
				// -1 means no index was found, and commandState is then left unchanged.
				int tempCommandState = -1;
				switch (result.getType()) {
				case 1:
					// For example, an accepted echo-off command (message 1, accepted 2) moves the
					// state to 2, and the following event 50 sends linefeeds off.
					AppLog.error(tag, "TYPE_COMMAND_ACCEPTED");
					tempCommandState = ((ConnectorCommand) result.getCommand())
							.getAcceptedIndex();
					break;
				case 2:
					AppLog.error(tag, "TYPE_COMMAND_REJECTED");
					if (result.getCommand() instanceof ConnectorCommand) {
						tempCommandState = ((ConnectorCommand) result
								.getCommand()).getNotAcceptedIndex();
					} else if (result.getCommand() instanceof DataItem) {
						tempCommandState = ((DataItem) result.getCommand())
								.getNotAcceptedIndex();
					}
					break;
				// Any other result type follows the rejection index and clears readyToSend.
				default: {
					if (result.getCommand() instanceof ConnectorCommand) {
						tempCommandState = ((ConnectorCommand) result
								.getCommand()).getNotAcceptedIndex();
					} else if (result.getCommand() instanceof DataItem) {
						tempCommandState = ((DataItem) result.getCommand())
								.getNotAcceptedIndex();
					} 
					readyToSend = false;
				}
				}
				// Replies to test commands are also forwarded to clients as message 22.
				if (messageIndex == 1000) {
					sendToClients(22, result);
				}
				if (tempCommandState > -1) {
					commandState = tempCommandState;
				}
				break;

			case 100:
				AppLog.error(tag, "EVENT_TIMER_FRAME_RATE_COUNTER");
				if (!running) {
					stopForeground(true);
				}
				break;

			case 20:
				AppLog.error(tag,
						"EVENT_INCOMING_OBD_MESSAGE");
				CommandResult result1 = (CommandResult) msg.obj;
				AppLog.error(tag,
						"EVENT_INCOMING_OBD_MESSAGE: "
								+ ((DataItem) result1.getResponse()).toString());
				String responceMessageString = "";
				for (byte responceMessageByte : ((DataItem) result1.getResponse())
						.getBytes()) {
					responceMessageString = String.format("%s %02X",
							responceMessageString, responceMessageByte & 0xFF);
				}
				AppLog.error(tag,
						"EVENT_INCOMING_OBD_MESSAGE RESPONSE DATA: "
								+ responceMessageString);
				int tempMessageTypeMessageIndex = ((DataItem) result1
						.getCommand()).getMessageIndex();
				int tempMessageTypeAcceptedIndex = ((DataItem) result1
						.getCommand()).getAcceptedIndex();
				int tempMessageTypeNotAcceptedIndex = ((DataItem) result1
						.getCommand()).getNotAcceptedIndex();
				// Replies are routed by the message index of the command that produced them, not
				// by the current state.
				switch (tempMessageTypeMessageIndex) {
				case 200:
					// The value parsed from the reply is stored on the selected module. When
					// addModuleData refuses it, the raw reply goes to the module's handleMessage
					// instead.
					Object moduleData = ((DataItem) result1.getCommand())
							.getValueFrom((DataItem) result1.getResponse());
					if (!modules.get(moduleIndex).addModuleData(moduleData)) {
						modules.get(moduleIndex).handleMessage(
								(DataItem) result1.getResponse());
					}
					AppLog.error(tag,
							"EVENT_AWAITING_COMMANDS | ACIVITYMODULESSHOW");
					commandState = tempMessageTypeAcceptedIndex;
					break;
				case 201:
					moduleData = ((DataItem) result1.getCommand())
							.getValueFrom((DataItem) result1.getResponse());
					if (!modules.get(moduleIndex).addModuleData(moduleData)) {
						modules.get(moduleIndex).handleMessage(
								(DataItem) result1.getResponse());
					}
					AppLog.error(tag,
							"EVENT_AWAITING_COMMANDS | ACIVITYMODULESSHOW");
					commandState = tempMessageTypeAcceptedIndex;
					break;
				case 51:
					commandState = tempMessageTypeAcceptedIndex;
					break;
				case 15:
					// The VIN is parsed from the reply's data at position 2, reported as message 8
					// and used to build the vehicle profile. Both vehicle-type branches build the
					// same factory.
					vin = (String) ((DataItem) result1.getCommand())
							.parseValue(((DataItem) result1.getResponse())
									.getDataAt(2));
					AppLog.error(tag, "VIN: " + vin);
					sendToClients(8, vin);
					vehicleProfile = new VehicleId(vin, getApplicationContext());
					switch (vehicleProfile.getVehicleType()) {
					case 1:
						module = new ModuleFactory();
						break;
					default:
						module = new ModuleFactory();
						break;
					}
					commandState = tempMessageTypeAcceptedIndex;
					break;
				case 80:
					commandState = tempMessageTypeAcceptedIndex;
					break;
				case 50: {
					// A discovery reply adds a module only when no known module has its address,
					// so repeated replies from one address give one module.
					if (findModuleIndex(((DataItem) result1.getResponse())
							.getAddress()) == -1) {
						for (byte responceMessageByte : ((DataItem) result1
								.getResponse()).getBytes()) {
							AppLog.error(tag,
									"ResponceMessageByte: "
											+ responceMessageByte);
						}
						DiagnosticModule tempModule = module.createModule((DataItem) result1
								.getResponse());
						AppLog.error(
								tag,
								"Module Virtual Address"
										+ Integer.toHexString(((DataItem) result1
												.getResponse()).getBytes()[1]));
						tempModule.handleMessage((DataItem) result1
								.getResponse());
						modules.add(tempModule);
					}
					commandState = tempMessageTypeAcceptedIndex;
				}
					break;
				// Any other message index follows its rejection index and clears readyToSend.
				default:
					commandState = tempMessageTypeNotAcceptedIndex;
					readyToSend = false;
				}
				break;
			case 22:
				AppLog.error(tag, "EVENT_INCOMING_OBD_ERROR");
				CommandResult result2 = (CommandResult) msg.obj;
				int tempMessageTypeNotExecutedIndex = -1;
				// An error of type 1 still advances by the accepted index. Any other type follows
				// the rejection index, or state 5000, which sends nothing, when the command is
				// neither kind; it also clears readyToSend.
				switch (result2.getType()) {
				case 1:
					tempMessageTypeNotExecutedIndex = ((DataItem) result2
							.getCommand()).getAcceptedIndex();
					break;
				default:
					if (result2.getCommand() instanceof ConnectorCommand) {
						commandState  = ((ConnectorCommand) result2
								.getCommand()).getNotAcceptedIndex();
					} else if (result2.getCommand() instanceof DataItem) {
						commandState  = ((DataItem) result2
								.getCommand()).getNotAcceptedIndex();
					} else {
						commandState = 5000;
					}
					readyToSend = false;
				}
				if (tempMessageTypeNotExecutedIndex > -1) {
					commandState = tempMessageTypeNotExecutedIndex;
				}
				break;
			case 21:
				AppLog.error(tag,
						"EVENT_INCOMING_OBD_NO_DATA");
				CommandResult result3 = (CommandResult) msg.obj;
				// For the VIN request sent in state 15 this index is 16, the single retry.
				commandState  = ((DataItem) result3.getCommand())
						.getNotAcceptedIndex();
				break;
			case 50:
				// The connector is ready for the next command, and the command for the current
				// state is sent.
				if (readyToSend) {
					sendCommandToDevice();
				}
				AppLog.error(tag, "EVENT_AWAITING_COMMANDS");
				break;
			case 24:
				AppLog.error(tag, "EVENT_BT_DISCOVER_START");
				break;
			case 25:
				AppLog.error(tag, "EVENT_BT_DISCOVER_END");
				break;
			case 1:
				AppLog.error(tag, "EVENT_BT_DEVICE_NOT_AVILABLE");
				sendStatus(0);
				break;
			case 2:
				AppLog.error(tag, "EVENT_BT_DEVICE_NOT_ENABLE");
				sendStatus(28);
				break;
			case 4:
				AppLog.error(tag, "EVENT_BT_LISTEN_MODE");
				break;
			case 6:
				AppLog.error(tag, "EVENT_CONNECTED");
				// Status 6 with 2 reports the connection, then the command for the current state
				// is sent: state 0 after request 3, or 1000 after request 21.
				sendToClients(6, 2);
				sendCommandToDevice();
				break;
			case 5:
				AppLog.error(tag, "EVENT_CONNECTING");
				sendToClients(6, 1);
				sendToClients(26, msg.obj);
				break;
			case 7:
				AppLog.error(tag, "EVENT_NOT_CONNECTED");
				// On a failed connection the connector is discarded, so the next connect request
				// builds a new one.
				if (elmConnection != null) {
					elmConnection.disconnect();
					elmConnection = null;
				}
				sendToClients(6, 3);
				break;
			case 0:
				AppLog.error(tag, "EVENT_ELM_DEVICE_NOT_SELECTED");
				sendStatus(12);
				break;
			case 3:
				AppLog.error(tag, "EVENT_ELM_DEVICE_NOT_SELECTED");
				sendStatus(4);
				elmConnection.startAdapter();
				break;
			case 26:
				AppLog.error(tag, "EVENT_WIFI_DEVICE_NOT_SELECTED");
				sendStatus(15);
				break;
			case 23:
				AppLog.error(tag, "EVENT_BT_DEVICE_FOUND");
				sendToClients(5, msg.obj);
				break;
			case 51:
				AppLog.error(tag, "EVENT_MESSAGE_TIMEOUT");
				sendStatus(27);
				break;
			default:
				break;
			}
		}
	}

	class TesterPresentTimer {

		private Timer timer = new Timer();
		private DataItem commandMessage;
		int interval = 0;

		/**
		 * All three indices are set to value, so each keep-alive reply sets the state to value.
		 * With 5000 that state sends nothing, and the finished function sequence is not restarted.
		 */
		public TesterPresentTimer(int interval, DataItem commandMessage,
				int value) {
			this.commandMessage = commandMessage.setAcceptedIndex(value)
					.setMessageIndex(value).setNotAcceptedIndex(value);
			this.interval = interval;
		}

		void start() {
			if (interval > 0) {
				AppLog.error(tag, "TesterPresentMessage Start");
				// The first keep-alive goes out after half the interval, then once per interval:
				// with 1200 ms, at 600, 1800, 3000 ms and so on. An interval of 0 or less
				// schedules nothing.
				timer.schedule(new TesterPresentTask(), interval / 2, interval);
			}
		}

		void stop() {
			if (timer != null) {
				AppLog.error(tag, "TesterPresentMessage Cancel");
				timer.cancel();
			}
		}

		class TesterPresentTask extends TimerTask {
			@Override
			public void run() {
				AppLog.error(tag, "TesterPresentMessage");
				// Sent from the handler's thread, which owns the connector and the client list.
				handler.post(new Runnable() {
					@Override
					public void run() {
						sendCommand(commandMessage);
					}
				});
			}
		}
	}

	/**
	 * Target we publish for clients to send messages to ClientMessageHandler.
	 */
	final Messenger mMessenger = new Messenger(new ClientMessageHandler());

	/**
	 * Client Messengers that receive every reply; an entry whose send throws RemoteException is
	 * removed.
	 */
	ArrayList<Messenger> clients = new ArrayList<Messenger>();
	/**
	 * Registration keys used to refuse duplicate registrations and, in request 11, to decide
	 * whether the connector may close.
	 */
	ArrayList<Object> clientKeys = new ArrayList<Object>();

	/**
	 * Modules found by discovery or built by request 25; moduleIndex selects one.
	 */
	private ArrayList<DiagnosticModule> modules = new ArrayList<DiagnosticModule>();
	/**
	 * Init requests of the selected module, taken from the front in state 201.
	 */
	private ArrayList<ConnectorCommand> pendingCommands = new ArrayList<ConnectorCommand>();
	/**
	 * Queue for state 1000, taken from the front.
	 */
	private ArrayList<ConnectorCommand> testCommands = new ArrayList<ConnectorCommand>();
	/**
	 * Data requests of the selected module, sent in state 201 after the init queue is empty; each
	 * is addressed to the module's tester address.
	 */
	private ArrayList<DataItem> moduleDataCommands = new ArrayList<DataItem>();
	/**
	 * Messages that no client could take, replayed in order on the next registration.
	 */
	private ArrayList<BufferedMessage> bufferedMessages = new ArrayList<BufferedMessage>();
	/**
	 * Function requests for state 105, sent front first.
	 */
	private ArrayList<DataItem> functionMessages = new ArrayList<DataItem>();

	private class BufferedMessage {
		public BufferedMessage(int what, Object payload) {
			this.what = what;
			this.payload = payload;
		}

		public int getWhat() {
			return what;
		}

		public Object getPayload() {
			return payload;
		}

		private int what = 0;
		private Object payload = null;
	}

	/**
	 * Current step of the device state machine; each value selects what sendCommandToDevice does.
	 * 0-14 initialise the adapter, 15-16 read the VIN, 40 and 50 discover modules, 200-203 handle
	 * module selection, 105 sends functions and 1000 runs the test. 100, 5000 and unknown values
	 * do nothing.
	 */
	int commandState = 0;

	/**
	 * Index into modules of the selected module; a failed lookup sets it to -1. Requests 19 and
	 * 30-34 check its range before using it.
	 */
	int moduleIndex = 0;
	private boolean readyToSend = true;
	/**
	 * Last VIN parsed from an adapter reply.
	 */
	private String vin = "";

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.info(tag, "Service Started.");
		running = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppLog.error(tag, "onBind");
		// Clients reach the service only through this Messenger, and their requests arrive at
		// ClientMessageHandler.
		return mMessenger.getBinder();
	}

	/**
	 * Service initialization
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.error(tag, "Received start id " + startId
				+ ": " + intent);
		// Each start command replaces the connector with a new one bound to the device event
		// handler; the old one is disconnected first.
		if (elmConnection != null) {
			elmConnection.disconnect();
		}
		elmConnection = new ELM327Connector(getBaseContext(), handler);

		// With START_NOT_STICKY the system does not recreate the service after killing it until it
		// is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Status 2 goes out while the client list is still intact; with no clients it is buffered.
		sendStatus(2);
		running = false;
		AppLog.error(tag, "onDestroy");
		// Stopping the timer here keeps it from posting keep-alive sends after the connector is
		// gone.
		if (testerPresent != null) {
			testerPresent.stop();
		}
		if (elmConnection != null && elmConnection.isConnected()) {
			elmConnection.disconnect();
		}
		elmConnection = null;
		// Records the destruction once as a non-fatal Crashlytics exception, then clears the flag
		// so later destructions are not recorded.
		if(AppLog.crashlyticsEnabled){
			Crashlytics.logException(new Exception("Service Destroy"));
			AppLog.crashlyticsEnabled = false;
		}
		
		stopForeground(true);
		super.onDestroy();
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Status messages carry no payload, so they are sent with only what set.
	 */
	private void sendStatus(int state) {
		sendToClients(state, null);
	}

	/**
	 * Sends what and an optional payload to each registered client; a null payload gives a message
	 * without obj.
	 */
	private void sendToClients(int what, Object param) {
		try {
			// Logging is guarded so that a throwing toString of the payload cannot stop delivery.
			AppLog.error(tag, String.format("%s, value: %d",
					"sendMessageToUI", what));
			AppLog.error(tag, String.format("%s, param: \n%s",
					"sendMessageToUI",
					(param != null) ? param.toString() : "null"));
		} catch (Exception e) {
			AppLog.error(tag, String.format("%s, param: %s", "sendMessageToUI",
					"NULL"));
		}

		boolean buffered = false;
		// Walks backwards so removing a dead client does not skip the next one.
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				if (param == null) {
					clients.get(i).send(Message.obtain(null, what));
				} else {
					clients.get(i).send(Message.obtain(null, what, param));
				}
			} catch (RemoteException e) {
				AppLog.error(
						tag,
						"sendMessageToUI - The client is dead. Message Add to buffer");
				// The message is buffered once when a client fails, so it can be replayed to the
				// next client that registers.
				if (!buffered) {
					bufferedMessages.add(new BufferedMessage(what, param));
					buffered = true;
				}
				clients.remove(i);
			}
		}
		// With no clients at all, the message waits in the buffer; for example, a status sent
		// before any client registers is replayed by request 1.
		if (clients.size() == 0 && !buffered) {
			AppLog.error(tag,
					"sendMessageToUI - mClienst is empty - Message Add to buffer");
			bufferedMessages.add(new BufferedMessage(what, param));
		}
	}

	/**
	 * Sends the one command that belongs to commandState. Apart from the empty-queue step of state
	 * 1000, it never changes commandState itself; the next step comes from the indices tagged on
	 * the command, applied when its reply arrives.
	 */
	private void sendCommandToDevice() {

		AppLog.error(tag, "sendCommandToDevice: " + commandState);
		switch (commandState) {
		case 0:
			// Status 6 with 4 reports adapter initialization; each of states 0-14 sends it. The
			// 500 ms sleeps in states 0 and 1 hold up the calling handler's thread.
			sendToClients(6, 4);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The reset advances to state 1 whether it is accepted or rejected.
			sendCommand(CommandFactory.resetCommand.setMessageIndex(0)
					.setAcceptedIndex(1).setNotAcceptedIndex(1));
			break;
		case 1:
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendToClients(6, 4);
			// From here each accepted command advances the state by one. A rejection jumps to 101,
			// which reports status 24 and sends no further command.
			sendCommand(CommandFactory.echoOffCommand.setMessageIndex(1)
					.setAcceptedIndex(2).setNotAcceptedIndex(101));
			break;
		case 2:
			sendToClients(6, 4);
			sendCommand(CommandFactory.linefeedsOffCommand.setMessageIndex(2)
					.setAcceptedIndex(3).setNotAcceptedIndex(101));
			break;
		case 3:
			sendToClients(6, 4);
			sendCommand(CommandFactory.spacesOnCommand.setMessageIndex(3)
					.setAcceptedIndex(4).setNotAcceptedIndex(101));
			break;
		case 4:
			sendToClients(6, 4);
			sendCommand(CommandFactory.headersOnCommand.setMessageIndex(4)
					.setAcceptedIndex(5).setNotAcceptedIndex(101));
			break;
		case 5:
			sendToClients(6, 4);
			sendCommand(CommandFactory.protocolCommand.setMessageIndex(5)
					.setAcceptedIndex(6).setNotAcceptedIndex(101));
			break;
		case 6:
			sendToClients(6, 4);
			sendCommand(CommandFactory.adaptiveTimingCommand.setMessageIndex(6)
					.setAcceptedIndex(7).setNotAcceptedIndex(101));
			break;
		case 7:
			sendToClients(6, 4);
			sendCommand(CommandFactory.memoryOffCommand.setMessageIndex(7)
					.setAcceptedIndex(8).setNotAcceptedIndex(101));
			break;
		case 8:
			sendToClients(6, 4);
			sendCommand(CommandFactory.dlcOffCommand.setMessageIndex(8)
					.setAcceptedIndex(9).setNotAcceptedIndex(101));
			break;
		case 9:
			sendToClients(6, 4);
			sendCommand(CommandFactory.defaultTimeoutCommand.setMessageIndex(9)
					.setAcceptedIndex(10).setNotAcceptedIndex(101));
			break;
		case 10:
			sendToClients(6, 4);
			sendCommand(CommandFactory.canAutoFormatCommand.setMessageIndex(10)
					.setAcceptedIndex(11).setNotAcceptedIndex(101));
			break;
		case 11:
			sendToClients(6, 4);
			sendCommand(CommandFactory.canFlowControlCommand.setMessageIndex(11)
					.setAcceptedIndex(12).setNotAcceptedIndex(101));
			break;
		case 12:
			sendToClients(6, 4);
			sendCommand(CommandFactory.broadcastHeaderCommand.setMessageIndex(12)
					.setAcceptedIndex(13).setNotAcceptedIndex(101));
			break;
		case 13:
			sendToClients(6, 4);
			sendCommand(CommandFactory.receiveAddressCommand(0x7E8).setMessageIndex(13)
					.setAcceptedIndex(14).setNotAcceptedIndex(101));
			break;
		case 14:
			sendToClients(6, 4);
			sendCommand(CommandFactory.receiveMaskCommand(0x7FF).setMessageIndex(14)
					.setAcceptedIndex(15).setNotAcceptedIndex(101));
			break;
		case 15:
			// Status 6 with 5 reports the VIN request; success moves to 40 and a first rejection
			// to 16.
			sendToClients(6, 5);
			sendCommand(ObdCommandConstants.vehicleIdentificationNumber.setMessageIndex(15)
					.setAcceptedIndex(40).setNotAcceptedIndex(16));
			break;
		case 16:
			// Second and last VIN attempt; on rejection it moves to 203, the state that reports
			// status 6 with payload 8 to clients.
			sendCommand(ObdCommandConstants.vehicleIdentificationNumber.setMessageIndex(15)
					.setAcceptedIndex(40).setNotAcceptedIndex(203));
			break;
		case 40: {
			// Walks the factory's command sequence, staying in 40 while more commands follow. The
			// last command resets the sequence and moduleIndex and moves to 50. With no command at
			// all, a spaces-on command tagged to accept into 50 is sent instead.
			sendToClients(6, 6);
			ConnectorCommand commandMessage = module.nextCommand();
			if (commandMessage != null) {
				if (module.hasMoreCommands()) {
					sendCommand(commandMessage.setMessageIndex(40)
							.setAcceptedIndex(40).setNotAcceptedIndex(40));
				} else {
					moduleIndex = 0;
					module.resetCommands();
					sendCommand(commandMessage.setMessageIndex(40)
							.setAcceptedIndex(50).setNotAcceptedIndex(50));
				}
			} else {
				sendCommand(CommandFactory.spacesOnCommand.setMessageIndex(40)
						.setAcceptedIndex(50));
			}
		}
			break;
		case 50: {
			sendToClients(6, 6);
			DataItem dataCommand = module.nextDataItem();
			// While more data items follow, polling stays in state 50; otherwise the next reply moves
			// to 200, which publishes the module list and waits for the user.
			if (module.hasMoreDataItems()) {
				dataCommand.setMessageIndex(50).setAcceptedIndex(50).setNotAcceptedIndex(50);
			} else {
				dataCommand.setMessageIndex(50).setAcceptedIndex(200).setNotAcceptedIndex(200);
			}
			sendCommand(dataCommand);
		}
			break;
		case 100:
			// All messages sent
			AppLog.error(tag, "NO COMMANDS TO SEND - 100");
			break;
		case 101:
			sendStatus(24);
			break;
		case 105:
			// Function requests are sent one per reply; the last one is marked with state 5000,
			// which sends nothing, so the sequence ends there.
			if (functionMessages.size() > 1) {
				DataItem item = functionMessages.get(0);
				functionMessages.remove(0);
				sendCommand(item.setAcceptedIndex(105).setNotAcceptedIndex(105)
						.setMessageIndex(105));
			} else if (functionMessages.size() == 1) {
				DataItem item = functionMessages.get(0);
				functionMessages.remove(0);
				sendCommand(item.setAcceptedIndex(5000).setNotAcceptedIndex(5000)
						.setMessageIndex(105));
				if (testerPresent != null) {
					testerPresent.start();
				}
			}
			break;
		case 200:
			// Discovery is finished: status 6 with 7 and the module list go out, and nothing more
			// is sent until a client selects a module with request 7.
			sendToClients(6, 7);
			sendToClients(7, modules);
			AppLog.error(tag, "WAITING FOR USER ACTION");
			break;
		case 201:
			AppLog.error(tag, "GETMODULEDATA");
			if (pendingCommands.size() > 0) {
				sendCommand(pendingCommands.get(0).setMessageIndex(201)
						.setAcceptedIndex(201).setNotAcceptedIndex(201));
				pendingCommands.remove(0);
			} else if (moduleDataCommands.size() > 0) {
				DataItem commandMessage = moduleDataCommands.get(0);
				moduleDataCommands.remove(0);
				
				sendCommand(commandMessage.setAddress(
						modules.get(moduleIndex).getTesterAddress()).setMessageIndex(201)
						.setAcceptedIndex(201).setNotAcceptedIndex(201));
			} else {
				// Both queues are empty, so start communication ends the exchange; any reply moves
				// to 202.
				sendCommand(modules.get(moduleIndex).getStartCommunication()
						.setMessageIndex(201).setAcceptedIndex(202).setNotAcceptedIndex(202));
			}
			break;
		case 202:
			// Publishes the selected module with its collected data as message 9.
			sendToClients(9, modules.get(moduleIndex));
			break;
		case 203:
			sendToClients(6, 8);
			break;
		case 1000:
			if (testCommands.size() > 0) {
				ConnectorCommand commandMessage = testCommands.get(0);
				testCommands.remove(0);
				sendToClients(21, testCommands.size());
				sendCommand(commandMessage.setMessageIndex(1000)
						.setAcceptedIndex(1000).setNotAcceptedIndex(1000));
			} else {
				// An empty queue ends the test at state 100, which sends nothing.
				commandState = 100;
				sendToClients(21, -1);
			}
			break;
		case 5000: {
			break;
		}
		default:
			AppLog.error(tag, "NO COMMANDS TO SEND - default");
			break;
		}
		readyToSend = false;
	}

	/**
	 * Returns the position of the first module with this address, or -1 when none matches.
	 */
	private int findModuleIndex(int moduleAddress) {
		for (int index = 0; index < modules.size(); index++) {
			if (modules.get(index).getModuleAddress() == moduleAddress) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Hands the command to the connector. With no connector the command is dropped, and clients
	 * get status 6 with 3, the same report as a lost connection.
	 */
	private void sendCommand(Object commandMesseage) {
		if (elmConnection != null) {
			elmConnection.send(commandMesseage);
		} else {
			sendToClients(6, 3);
		}
	}
}
