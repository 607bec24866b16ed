/*
 * Tracks the commands one caller sends so they can be cancelled together. sendCommand wraps the
 * action and params in a Command, registers this object as its listener, records it and passes it
 * to the shared CommandManager. When a result arrives through onCommandResultForBefore, the
 * command is dropped from the record before the subclass hook onCommandResult runs.
 * cancelCommanding cancels each recorded command, then asks ResourceManager to cancel its own
 * work.
 */
package com.dangdang.ReaderHD.network.command;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * @description: 命令控制类
 */
public abstract class ACommandHandle implements CommandManager.ICommandHandle, Command.OnCommandResultListener {
	
	private static final LogM logger = LogM.getLog(ACommandHandle.class);
	/**
	 * Copy-on-write, so cancelCommanding can iterate while results arriving on pool threads remove
	 * entries.
	 */
	private List<Command> commands=new CopyOnWriteArrayList<Command>();
	private CommandManager mCommandMgr;
	
	public ACommandHandle() {
		printLog(" [ACommandHandle()] ");
		mCommandMgr = CommandManager.getManager();
	}
	
	@Override
	public Command sendCommand(RequestConstant.DangDang_Method action, Object... params){ 
		Command command = null;
		// With null params nothing is sent and null is returned; calling with no params passes an
		// empty array and still sends.
		if (params == null) {
			printLog("  please check params[params == null]");
		} else {
			command = Command.create(action, params);
			command.addOnCommandResultListener(this);
			
			try {
				commands.add(command);
			} catch (Exception e) {
				e.printStackTrace();
			}
			command=mCommandMgr.sendCommand(command);
		}
		return command;
	}

	@Override
	public void onCommandResultForBefore(Command.CommandResult result) {
		Command command=result.getCommand();
		
		if(command!=null){
			try {
				commands.remove(command);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		onCommandResult(result);
	};

	/**
	 * 子类处理返回
	 */
	@Override
	public void onCommandResult(Command.CommandResult result){
		
	};
	
	@Override
	public void cancelCommanding() {
		try {
			printLog(" cancelCommanding()["+commands.size()+commands+"]");
			for (Command command : commands) {
				cancelCommand(command);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ResourceManager.getManager().cancelCommanding();
	}
	
	@Override
	public void cancelCommand(Command command) {
		mCommandMgr.cancelCommand(command);
		commands.remove(command);
	}
	
	/** 
	 * 取消所有正在执行的命令
	 */
	protected void cancelAllCommand() {
		mCommandMgr.cancelAllCommand();
	}
	
	
	public void printLog(String log){
		logger.d(false, log);
	}
}
