/**
 * Keeps item slots as packed ints in two grids, a 5×3 primary grid and a 2×3 secondary grid, each
 * entry holding a small id, a count field and a charge. The constructor gives every entry its row
 * as id and its column as count field, and addToSlot and consumeCharge find an entry by that count
 * field. They change only the charge: addToSlot caps it at MAX_COUNT and consumeCharge stops at 0.
 * The collect methods then copy the [row, column] pairs of entries with positive charge into
 * equipped or expended, and the matching counter says how many pairs are valid.
 */
class ItemSlots
{
	public static final int MAX_COUNT = 99;
	
	public int[][] primary;
	
	public int[][] secondary;
	
	public int[][] equipped;
	
	public byte equippedCount;
	
	public int[][] expended;
	
	public byte expendedCount;
	
	public ItemSlots()
	{
		// Fifteen rows give one pair for every entry of the 5×3 primary grid.
		equipped = new int[15][2];
		int i;

		expended = new int[6][2];
		
		primary = new int[5][];
		for (i = 0; i < 5; i++)
		{
			primary[i] = new int[3];
			for (byte j = 0; j < primary[i].length; j++)
			{
				// Entry [i][j] starts with id i, count field j and zero charge, so primary[3][2]
				// holds id 3 and count 2.
				primary[i][j] = setId(primary[i][j], i);
				primary[i][j] = setCount(primary[i][j], j);
				primary[i][j] = setCharge(primary[i][j], 0);
			}
		}
		
		secondary = new int[2][];
		for (i = 0; i < 2; i++)
		{
			secondary[i] = new int[3];
			for (byte j = 0; j < secondary[i].length; j++)
			{
				secondary[i][j] = setId(secondary[i][j], i);
				secondary[i][j] = setCount(secondary[i][j], j);
				secondary[i][j] = setCharge(secondary[i][j], 0);
			}
		}
	}
	
	/**
	 * Searches row index1 for the entry whose count field equals index2 and adds amount to its
	 * charge, capped at MAX_COUNT: charge 95 plus 10 stores 99. Returns false and changes nothing
	 * when no entry matches.
	 */
	public boolean addToSlot(int index1, int index2, int amount, boolean isEquipment)
	{
		int[][] slot;
		if (isEquipment) slot = primary;
		else slot = secondary;

		for (int i = 0; i < slot[index1].length; i++) 
		{
			if (getCount(slot[index1][i]) == index2)
			{
				if ((getCharge(slot[index1][i]) + amount) > MAX_COUNT) 
				{
					slot[index1][i] = setCharge(slot[index1][i], MAX_COUNT);
				}
				else
				{
					slot[index1][i] = setCharge(slot[index1][i], (getCharge(slot[index1][i]) + amount));
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Lowers the matching entry's charge by one but never below 0; with no match nothing changes.
	 */
	public void consumeCharge(int index1, int index2, boolean isEquipment)
	{
		int[][] slot;
		if (isEquipment) slot = primary;
		else slot = secondary;

		int count;
		for (int i = 0; i < slot[index1].length; i++) 
		{
			if (getCount(slot[index1][i]) == index2)
			{
				if ((count = getCharge(slot[index1][i])) - 1 < 0)
				{
					count = 0;
				}
				else
				{
					count--;
				}
				slot[index1][i] = setCharge(slot[index1][i], count);
				return;
			}
		}
	}
	
	public void collectEquipped(Role role, byte item)
	{
		System.out.println("---------------------in setCurEquip");
		// Resetting the counter first makes each call replace the previous list instead of adding
		// to it.
		equippedCount = 0;
		
		if (item == -1)
		{
			for (byte i = 0; i < primary.length; i++)
			{
				for (byte j = 0; j < primary[i].length; j++)
				{

					if (getCharge(primary[i][j]) > 0)
					{
						equipped[equippedCount][0] = i;
						equipped[equippedCount][1] = j;
						equippedCount++;
					}
				}
			}
		}
		else
		{
			for (byte i = 0; i < primary[item].length; i++)
			{
				if (getCharge(primary[item][i]) > 0)
				{
					equipped[equippedCount][0] = item;
					equipped[equippedCount][1] = i;
					equippedCount++;
				}
			}
		}
	}
	
	public void collectExpendable(boolean isExpendable)
	{
		expendedCount = 0;
		byte length;
		
		// With isExpendable set, only the first two secondary rows are scanned.
		if (isExpendable)
		{
			length = 2;
		}
		else
		{
			length = (byte) secondary.length;
			System.out.println("this.m_nExpendable.length is:"+ secondary.length);
		}
		
		for (byte i = 0; i < length; i++)
		{
			for (byte j = 0; j < secondary[i].length; j++)
			{

				if (getCharge(secondary[i][j]) > 0)
				{
					expended[expendedCount][0] = i;
					expended[expendedCount][1] = j;
					expendedCount++;
				}
			}
		}
	}
	
	// Packed slot layout: bits 0-3 id, bits 4-7 count, bits 8-15 charge
	public int setId(int nData, int nValue)
	{
		// Keeps every bit above the low four and ORs nValue in, so nValue must fit in four bits to
		// leave the count field intact.
		return (nData & 0xFFFFFFF0) | nValue;
	}
	
	public int getId(int nData)
	{
		return nData & 0x0F;
	}
	
	public int setCount(int nData, int nValue)
	{
		return (nData & 0xFFFFFF0F) | (nValue << 4);
	}
	
	public int getCount(int nData)
	{
		return (nData & 0xF0) >> 4;
	}
	
	public int setCharge(int nData, int nValue)
	{
		return (nData & 0xFFFF00FF) | (nValue << 8);
	}
	
	public int getCharge(int nData)
	{
		return (nData & 0xFF00) >> 8;
	}
};
