/*
 * Walks a module search in two phases on shared cursors. First nextCommand hands out the adapter
 * commands one by one. Then nextDataItem interleaves each request with the probe message.
 * createModule turns an answering ECU into a DiagnosticModule. The cursors only move forward;
 * resetCommands rewinds the command phase, and the data phase has no rewind.
 */
package com.garnetia.opldtcreader;

import com.garnetia.bluetooth.ConnectorCommand;
import com.garnetia.bluetooth.DataItem;

import java.util.ArrayList;

/**
 * The module search of ELM327Service: its own commands first (state 40), then each request, whose
 * commands set the range of reply ids, followed by the probe (state 50). Every ECU that answers
 * becomes a module made by createModule.
 */
public abstract class ModuleBase {
	ArrayList<ConnectorCommand> commands = new ArrayList<ConnectorCommand>();
	ArrayList<DataItem> requests = new ArrayList<DataItem>();
	DataItem probeMessage;
	private int commandIndex = 0;
	private int dataIndex = 0;

	public abstract DiagnosticModule createModule(DataItem dataItem);

	public abstract DiagnosticModule createModule(int address, int category, String manufacturer);

	public ConnectorCommand nextCommand() {
		// Returns null once the list is used up, so callers can loop until null as well as on
		// hasMoreCommands.
		return hasMoreCommands() ? commands.get(commandIndex++) : null;
	}

	public boolean hasMoreCommands() {
		return commandIndex < commands.size();
	}

	public void resetCommands() {
		commandIndex = 0;
	}

	public DataItem nextDataItem() {
		// Even indexes give requests[dataIndex / 2] and odd ones the probe. With two requests the
		// order is request 0, probe, request 1, probe; after that, dataIndex is 4 and the search
		// ends.
		DataItem dataItem = (dataIndex % 2 == 0) ? requests.get(dataIndex / 2) : probeMessage;
		dataIndex++;
		return dataItem;
	}

	/**
	 * True while more data items follow the one last given, so the search goes on.
	 */
	public boolean hasMoreDataItems() {
		// Twice the request count, because each request is followed by one probe. With an empty
		// request list it is false from the start.
		return dataIndex < requests.size() * 2;
	}
}
