/*
 * Evaluates unlock conditions for a reward id and records the first one met. tryUnlock scans all
 * 26 entries with a matching reward id and a clear flag. For each, it compares a per-index
 * progress source (save counters, gem total, tower coverage, score share, shop progress, level
 * index or a billing item) against the rule for that index. On a match it sets the flag, saves,
 * optionally shows the reward slot, and then recomputes economy stats. formatHint reads the same
 * counters to fill a hint template, and the public static scores and totalDamage feed indices 11
 * to 13.
 */
package game.mythdefdf;

import game.engine.BillingUtils;

/**
 * Checks unlock conditions against the table in Economy.unlockConditions, which has three ints per
 * condition: threshold at offset 0 and reward id at offset 2.
 */
public class UnlockChecker {
	/**
	 * Scratch tally per tower type for index 7; its 256 entries let any type value below 256 be
	 * counted.
	 */
	private static int[] usageCounts = new int[256];
	/**
	 * One score per condition index from 11 to 13, read as scores[index − 11].
	 */
	public static float[] scores = new float[3];
	public static int stepCount = 0;
	public static float totalDamage = 0;

	/**
	 * Clears the three scores and totalDamage; stepCount is left unchanged.
	 */
	public static void resetScores() {
		for(int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}

		totalDamage = 0;
	}

	/**
	 * Passes level index 0, so index 15, which needs level index 1, is never met through this
	 * entry point.
	 */
	public static int checkUnlock(int rewardId, boolean showInformer) {
		return tryUnlock(rewardId, showInformer, 0);
	}

	/**
	 * Returns the index of the first unclaimed condition for rewardId that is met, or -1. A met
	 * condition is marked in Economy.unlockFlags so it never fires again.
	 */
	public static int tryUnlock(int rewardId, boolean showInformer, int levelIndex) {
	   boolean conditionMet = false;
	   SaveManager.SaveData saveData = Game.saveManager.currentData();
	   
	   int matchedIndex;
	   // 在所有条件中查找匹配
	   for(matchedIndex = 0; matchedIndex < 26; ++matchedIndex) {
	    	  
	         int conditionType = Economy.unlockConditions[matchedIndex * 3 + 2];
	         
	         if (conditionType == rewardId && Economy.unlockFlags[matchedIndex] == 0) {
	            int thresholdValue = Economy.unlockConditions[matchedIndex * 3 + 0];
	            
	            
	            // 按条件序号判断
	            switch(matchedIndex) {
	            
		            case 0:
		            	if(saveData.get(16) >= thresholdValue)
		            		conditionMet = true; 
		            	else
		            		conditionMet = false;
		            	break;
	            
	            	// 当前宝石数量	
		            case 1:
		            case 2:
		            case 3:
		            	if (GemPanel.instance.totalGems >= thresholdValue) {
		            		
		            		conditionMet = true;
		            	}
		                else
		                    conditionMet = false;
		                break;
		                
		            case 4:
			        case 5:
			        case 6:
			        	if (saveData.get(17) >= thresholdValue)
			        		conditionMet = true;
			            else
			                conditionMet = false;
			        	break; 
				        
				    case 7:
				        // Only the first 29 tallies are reset before counting; the check below
				        // reads types 0 to 20.
				        for(int i = 0; i < 29; i++)  // 塔类型从0到28
				        	
				        {
				              usageCounts[i] = 0;
				        }
				        
				        // 统计每个塔类型的数量
				        for(int i = 0; i < TowerWorld.instance.type.length; i++) {
				              // Slots holding -1 are empty and are not counted.
				              if (TowerWorld.instance.type[i] != -1 ) {
				                  usageCounts[TowerWorld.instance.type[i]]++;
				              }
				        }
				        // Met only if each tower type from 0 to 20 is placed at least once; the
				        // table threshold is not used here.
				        conditionMet = true;
				        // 检查类型0-20是否都至少出现一次
				        for(int i = 0; i <= 20; i++) {
				            if (usageCounts[i] <= 0)
				                conditionMet = false;
				        }
				        break;
				 
				 case 8:
				 case 9:
				 case 10:
					 if (saveData.get(19) >= thresholdValue)
						 conditionMet = true;
					 else
						 conditionMet = false;
					 break;	
						 
				 case 11:	
				 case 12:	
				 case 13:
					 
					    // With no damage recorded the check is skipped and conditionMet keeps its
					    // value from an earlier matching index.
					    if (totalDamage == 0)
					    	break;

					    // Score share as a percentage; for example score 30 out of damage 120
					    // gives 25, met when the threshold is 25 or less.
					    if (scores[(matchedIndex - 11)] * 100 / totalDamage >= thresholdValue)
					    	conditionMet = true;
					    else
						    conditionMet = false;
					    break;
						 	
				 case 23:
					 // Uses the low byte of counter 5: a stored 300 gives 300 % 256 = 44, which is
					 // compared with the difficulty threshold rather than the table value.
					 if (saveData.get(5) % 256 >= Difficulty.getThreshold(0))
						 conditionMet = true;
					 else
						 conditionMet = false;
					 break;
					
				 case 24:
					    // Uses a fixed bound of 5 rather than the table threshold.
					    if (saveData.get(13) >= 5)
					    	conditionMet = true;
					    else
					    	conditionMet = false;
					    break;
					    
				 case 25:
					    if (BillingUtils.hasItem(StringTable.lookup(377)))
					    	conditionMet = true;
					    else
					    	conditionMet = false;
					    break;
						    
		            case 14:	
		            	 if (ShopScene.progress.getCount() >= thresholdValue)
		            	 conditionMet = true;
		            	 else
		            	 conditionMet = false;
		            	 break;
		            case 15:	 
		            	 // Met only when tryUnlock is called directly with level index 1.
		            	 if(levelIndex == 1)
		            		 conditionMet = true;
		             	 else
		            		 conditionMet = false;
		             	 break;

		             case 16:
		             case 17:
		             case 18:
		            	 if (saveData.get(16) >= thresholdValue)
		                     conditionMet = true;
		                 else
		                     conditionMet = false;
		            	 break;
		            	 
		             case 19:
		             case 20:
		             case 21:
		             case 22:
		            	 if (saveData.get(18) >= thresholdValue)  // 第18个计数器
		                     conditionMet = true;
		                 else
		                     conditionMet = false;
		                 break;
	         	}
	            
	            // Stopping on the first met entry leaves matchedIndex pointing at it; an unmet
	            // entry lets the scan go on to later indices.
	            if (conditionMet)
	                break;  // 跳出循环
	         }
	   }
	   // 没有满足的条件
	   if (matchedIndex >= 26)
	       matchedIndex = -1;
	   
	   // conditionMet is true only after the break above, so matchedIndex is a valid flag slot
	   // here.
	   if (conditionMet)
		   Economy.unlockFlags[matchedIndex] = 1;
	   
	   // Saving and the informer happen only for a met entry; a result of -1 skips both.
	   if (matchedIndex != -1) {
	       Game.saveManager.saveActive();
	       
	       if(showInformer) {
	    	   InformerScreen.instance.showRewardSlot(matchedIndex);
	       }
	   }
	   
	   // Stats are recomputed on every call, whether or not an entry was met.
	   Economy.recomputeStats();
	
	       return matchedIndex;
	   }

	/**
	 * Fills the template with the current progress value for a condition index; for example, the
	 * template "%d/50" at index 4 with counter 17 at 12 gives "12/50".
	 */
	public static String formatHint(String template, int conditionIndex) {
	  SaveManager.SaveData saveData = Game.saveManager.currentData();
	  
	  int value;
	 	
	   switch(conditionIndex) {	
	       case 0:
	    	   value = saveData.get(16);
	          break;
	       case 1:
	       case 2:
	       case 3:
	    	   value = GemPanel.instance.totalGems;
	    	    break;	     

	       case 4:
	       case 5:
	       case 6:
	    	   value = saveData.get(17);
	           break;

	       case 16:
	       case 17:
	       case 18:
	    	   value = saveData.get(16);
	    	   break;
	       case 19:
	       case 20:
	       case 21:
	       case 22:
	    	   value = saveData.get(18);
	    	   break;

	       // Indices 7 to 15 and 23 to 25 land here and show 0, including 8 to 10, whose unlock
	       // check reads counter 19.
	       default:
	    	   value = 0;
	    	    
	   }
	   
	   return String.format(template, new Object[] {Integer.valueOf(value)});
	}
}
