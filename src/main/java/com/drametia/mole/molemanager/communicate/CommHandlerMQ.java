/*
 * Queues incoming requests, either argument arrays or single message strings, and handles them one
 * at a time on a daemon thread. add appends under syncLock and notifies; the thread blocks in poll
 * while the queue is empty. Each request goes to CommandArgsParse or, for JSON messages, to a
 * MainAppService method chosen by name. Requests identical to one still waiting are dropped, and
 * start must be called before anything queued is processed.
 */
package com.drametia.mole.molemanager.communicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.mole.molemanager.commandargs.CommandArgsParse;
import com.drametia.mole.molemanager.service.MainAppService;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.swt.widgets.Display;
import org.json.JSONObjectUtil;

/**
 * 参数处理队列
 * <p>
 * 由单个接收线程依次处理
 */
public class CommHandlerMQ implements Runnable {
	/**
	 * 该MQ单例,多线程从这取值
	 */
	private static CommHandlerMQ cmq = new CommHandlerMQ();

	public static CommHandlerMQ getMQ() {
		return cmq;
	}

	/**
	 * Exactly one of args or message is set by the add overloads; the other is null.
	 */
	public class HandlerInfo {

		/**
		 * 命令行参数
		 */
		private String[] args;
		/**
		 * 编码内容
		 */
		private String message;

		public String[] getArgs() {
			return args;
		}

		public void setArgs(String[] args) {
			this.args = args;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public HandlerInfo(String[] args, String message) {
			this.args = args;
			this.message = message;
		}
	}

	/**
	 * 同步锁
	 */
	private Object syncLock = null;
	/**
	 * 处理入参的队列
	 */
	private ConcurrentLinkedQueue<HandlerInfo> handlers = new ConcurrentLinkedQueue<>();

	/**
	 * 允许进入处理队列方法
	 */
	private List<String> enterHandlerQueueNames = CollectionUtil.createList("openFile", "newFile");
	/**
	 * 接收线程
	 */
	private Thread thread;

	private CommHandlerMQ() {
		this.syncLock = new Object();
	}

	/**
	 * Items added before start stay queued until this thread begins polling.
	 */
	public void start() {
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * notify wakes a thread blocked in poll, which then finds the queue empty and returns null.
	 */
	public void stop() {
		synchronized (this.syncLock) {
			this.syncLock.notify();
			this.thread.interrupt();
		}
	}

	@Override
	public void run() {
		while (!Thread.interrupted()) {
			// poll may return null after a wake-up with nothing queued, so the loop checks again.
			HandlerInfo pop = poll();
			if (pop == null) {
				continue;
			}
			// 业务实现处
			String[] args = pop.getArgs();
			String message = pop.getMessage();
			Display dispDefault = Display.getDefault();
			try {
				if (args != null) {
					CommandArgsParse.procParamStr(dispDefault, args);
				} else if (StringUtil.isStringEmptyOrNull(message)) {
					// 跳过本次
					continue;
				} else {
					// 这里是命令行encodeParamStr/json/...
					if (message.startsWith("{")) {
						doParse(JSONObject.parseObject(message));
					} else {
						CommandArgsParse.procEncodeParamStr(dispDefault, message);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查方法是否能进入队列
	 * 
	 * @param methodName
	 *            方法名
	 * @return {@code true}是,{@code false}否
	 */
	public boolean canEnter(String methodName) {
		if (StringUtil.isStringEmptyOrNull(methodName)) {
			return false;
		}
		return this.enterHandlerQueueNames.contains(methodName);
	}

	public void add(String[] args) {
		if (CollectionUtil.isEmpty(args)) {
			return;
		}
		this.add(new HandlerInfo(args, null));
	}

	public void add(String message) {
		if (StringUtil.isStringEmptyOrNull(message)) {
			return;
		}
		this.add(new HandlerInfo(null, message));
	}

	/**
	 * Checking for duplicates and adding happen under one lock, so two threads cannot both add the
	 * same request.
	 */
	public void add(HandlerInfo info) {
		// 队列进元素
		synchronized (this.syncLock) {
			// 是否重复添加
			if (this.isAdd(info)) {
				return;
			}
			this.handlers.add(info);
			this.syncLock.notify();
		}
	}

	/**
	 * Waits at most once; if the queue is still empty on wake-up, for example after stop, it
	 * returns null instead of waiting again.
	 */
	public HandlerInfo poll() {
		synchronized (this.syncLock) {
			if (this.handlers.isEmpty()) {
				try {
					this.syncLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (this.handlers.isEmpty()) {
				return null;
			}
			return this.handlers.poll();
		}
	}

	/**
	 * 是否重复消息
	 * 
	 * @param newInfo
	 *            新数据
	 * @return
	 */
	private boolean isAdd(HandlerInfo newInfo) {
		Iterator<HandlerInfo> iterator = this.handlers.iterator();
		while (iterator.hasNext()) {
			HandlerInfo handlerInfo = iterator.next();
			// 默认打开由message判断,如果不为空再判断args
			if (!StringUtil.sameStr(handlerInfo.getMessage(), newInfo.getMessage())) {
				continue;
			}
			// 拼接相同开启参数
			String curArgs = StringUtil.join(handlerInfo.getArgs());
			String otherArgs = StringUtil.join(newInfo.getArgs());
			if (StringUtil.sameStr(curArgs, otherArgs)) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		synchronized (syncLock) {
			return this.handlers.isEmpty();
		}
	}

	/**
	 * 处理json格式的参数
	 * 
	 * <pre>
	 * {
	 * 	"params": [
	 * 		{
	 * 			"type": "int",
	 * 			"value": 0
	 * 		}
	 * 	],
	 * 	"methodName": "newFile"
	 * }
	 * </pre>
	 * 
	 * @param parseObject
	 */
	private void doParse(JSONObject parseObject) {
		if (parseObject == null) {
			return;
		}
		String methodName = JSONObjectUtil.getString(parseObject, "methodName");
		if (!canEnter(methodName)) {
			return;
		}
		Object[] paramObject = null;

		// 参数
		JSONArray jsonParam = JSONObjectUtil.getJSONArray(parseObject, "params");
		if (!CollectionUtil.isEmpty(jsonParam)) {
			paramObject = new Object[jsonParam.size()];
			for (int i = 0; i < jsonParam.size(); i++) {
				JSONObject jsonObject = jsonParam.getJSONObject(i);
				String type = jsonObject.getString("type");
				// Values are read as strings and converted by type: the javadoc example
				// {"type":"int","value":0} yields "0" and then Integer 0. Boolean.valueOf gives
				// false for anything but "true" in any case, and types not listed stay strings.
				String value = jsonObject.getString("value");
				if ("boolean".equals(type)) {
					boolean booleanValue = Boolean.valueOf(value);
					paramObject[i] = booleanValue;
				} else if ("long".equals(type)) {
					paramObject[i] = Long.valueOf(value);
				} else if ("int".equals(type)) {
					paramObject[i] = Integer.valueOf(value);
				} else {
					paramObject[i] = value;
				}
			}
		}

		// 这里调用方法
		ClassUtil.invokeMethod(new MainAppService(), methodName, paramObject);
	}
}
