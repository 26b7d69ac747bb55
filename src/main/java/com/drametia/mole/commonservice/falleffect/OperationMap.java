/*
 * Accumulates operations per key, along with the set of quota numbers referenced by QuotaEffect
 * operations under that key. addOperate fills both maps together; get and getRefQuotasBy read them
 * back and return null for keys never added.
 */
package com.drametia.mole.commonservice.falleffect;

import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.QuotaEffect;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

	public class OperationMap {
		private Map<String,List<IOperate>> operationMap;
		private Map<String, Set<String>> conditionNoMap;
	
		public OperationMap()
		{
			operationMap=CollectionUtil.createMap();
			conditionNoMap=CollectionUtil.createMap();
		}
		
		
		public void addOperate(String key ,List<IOperate> value)
		{
			// A null list adds nothing, but an empty list still creates empty entries in both
			// maps.
			if(null==value)
				return;
			
			if(operationMap.containsKey(key))
			{
				operationMap.get(key).addAll(value);
			}
			else
			{
				// The first list for a key is copied, so later additions never change the caller's
				// list.
				List<IOperate> operates=new ArrayList<IOperate>();
				operates.addAll(value);
				operationMap.put(key, operates);
			}
			
			Set<String> set=conditionNoMap.get(key);
			if(set==null)
			{
				set=new HashSet<String>();
				conditionNoMap.put(key,set);
			}
			
			// Duplicate quota numbers collapse into one set entry, and operations other than
			// QuotaEffect add none.
			for(IOperate operator:value)
			{
				if(operator instanceof QuotaEffect)
					set.add(((QuotaEffect)operator).getQno());
			}
			
		}
	
	
		public List<IOperate> get(Object key) {
			return operationMap.get(key);
		}
		
		public Set<String> getRefQuotasBy(String key){
			return conditionNoMap.get(key);
		}
	
	}
