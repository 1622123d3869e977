/*
 * Loads one numbered script from the resource /res/sc.bin and steps through it one command line at
 * a time. load or reload must run before executeNext: they find the script's bytes through the
 * three tables, decode them into lines and reset the line counter. Each executeNext call splits
 * the current line on '#', runs its numeric command and leaves the result in public fields such as
 * commandType, speaker, textChunks or stage for the caller to read. lineIndex and args are static,
 * so every instance shares one position and one argument array.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class ScriptReader{

	public int scriptId;
	public byte mode;
	public byte speaker;
	public short skipCount;
	public byte story;
	public byte stage;
	public byte bossKind;
	public int posX;
	public int posY;
	private Vector lines;
	public static short lineIndex = 0;
	private Vector tokens ;
	public static String[] args;
	public String[] textChunks;
	public byte textIndex;
	public byte pageCount;
	public boolean paused = false;
	public boolean running = true;
	public byte commandType = -1;
	public static final byte NONE = -1;
	public static final byte TYPE_TEXT = 0;
	public static final byte TYPE_BATTLE = 4;
	public static final byte TYPE_STORY = 1;
	public static final byte TYPE_STAGE = 2;
	public static final byte TYPE_BRANCH_STAGE = 3;
	public static int command;
	
	/**
	 * Byte length of each script's block in the resource; each offset in scriptOffsets is the
	 * previous offset plus the previous size, so the blocks lie back to back.
	 */
	int[] scriptSizes =  {1104, 810, 122, 44, 34, 60, 98, 82, 108, 108, 82, 778, 
		158, 120, 26, 26, 1152, 54, 56, 40, 22, 1188, 36, 48, 60, 18, 1406, 286, 
		142, 52, 110, 24, 30, 24, 90, 30, 28, 30, 26, 30, 28, 100};
	int[] scriptOffsets = {0, 1104, 1914, 2036, 2080, 2114, 2174, 2272, 2354, 
		2462, 2570, 2652, 3430, 3588, 3708, 3734, 3760, 4912, 4966, 5022, 5062, 
		5084, 6272, 6308, 6356, 6416, 6434, 7840, 8126, 8268, 8320, 8430, 8454, 
		8484, 8508, 8598, 8628, 8656, 8686, 8712, 8742, 8770};
	/**
	 * Each pair maps a table position, the first value, to a script id, the second; loadScript
	 * searches by the second value and uses the position to index scriptSizes and scriptOffsets.
	 */
	int[][] scriptIndex = {new int[]{0, 1}, new int[]{1, 2}, new int[]{2, 3}, 
		new int[]{3, 4}, new int[]{4, 5}, new int[]{5, 6}, new int[]{6, 7}, 
		new int[]{7, 8}, new int[]{8, 9}, new int[]{9, 10}, new int[]{10, 11}, 
		new int[]{11, 12}, new int[]{12, 13}, new int[]{13, 14}, new int[]{14, 15}, 
		new int[]{15, 16}, new int[]{16, 17}, new int[]{17, 18}, new int[]{18, 19}, 
		new int[]{19, 21}, new int[]{20, 22}, new int[]{21, 23}, new int[]{22, 25}, 
		new int[]{23, 27}, new int[]{24, 28}, new int[]{25, 31}, new int[]{26, 32}, 
		new int[]{27, 33}, new int[]{28, 34}, new int[]{29, 35}, new int[]{30, 36}, 
		new int[]{31, 37}, new int[]{32, 38}, new int[]{33, 39}, new int[]{34, 40}, 
		new int[]{35, 41}, new int[]{36, 42}, new int[]{37, 43}, new int[]{38, 44}, 
		new int[]{39, 45}, new int[]{40, 46}, new int[]{41, 61}};
	
	public ScriptReader(){

		this.lines = new Vector();
		this.tokens = new Vector();
	}

	public ScriptReader( byte mode, int scriptId ){

		this.mode = mode;
		this.scriptId = scriptId;
		this.lines = new Vector();
		this.tokens = new Vector();
	}

	public void reload() throws Exception{

		this.lines.removeAllElements();
		this.lineIndex =  0;
		this.lines = loadScript( this.scriptId );
		this.paused = false;
		this.running = true;
	}

	public void load( byte mode, int scriptId ) throws Exception{

		this.mode = mode;
		this.scriptId = scriptId;
		this.lines.removeAllElements();
		this.lineIndex = 0;
		this.lines = loadScript( this.scriptId);
		this.paused = false;
		this.running = true;
	}

	public Vector loadScript( int arg0 ) throws Exception{

		boolean valid = true;
		
		for( byte index = 0; index < scriptIndex.length; index++ ){
			
			// Id 21 matches the pair {19, 21}, so position 19 selects a 40-byte block at offset
			// 5022.
			if( scriptIndex[ index ][ 1 ] == arg0 ){
				arg0 = index;
				valid = false;
				break;
			}
		}
		// valid stays true only when no pair matched the requested id.
		if( valid ){
			throw new Exception("Don't have that script!!");
		}
		byte[] scriptBuff = new byte[ scriptSizes[ arg0 ] ];
		DataInputStream inputStream = new DataInputStream( new Object().getClass().getResourceAsStream("/res/sc.bin") );
		Images.skipFully( inputStream, scriptOffsets[arg0] );
		inputStream.readFully( scriptBuff );
		inputStream.close();
		Vector lines = new Vector();
		StringBuffer buffer = new StringBuffer();
		int read = 0;
		// Text is stored as little-endian UTF-16; a line break skips the following character too
		for( int index = 0; index < scriptBuff.length; index+=2 ){

			char character = (char)((scriptBuff[ index + 1 ] << 8) & 0xFF00 | (scriptBuff[ index ] & 0xFF));
			if( character != '\r' && character != '\n' ){

				buffer.append( character );	
			} else {
				
				lines.addElement( buffer );
				buffer = new StringBuffer();
				index+=2;
			}
		}
		
		// Keeps the last line when the data does not end with a line break.
		if( buffer.length() > 0 ){
			
			lines.addElement( buffer );
			
		}
		
		return lines;
	}


	public void executeNext(){

		command = 0;
		int startIndex = -1;
		running = true;
		this.commandType = NONE;
		if( lineIndex >= lines.size() ){
			running = false;
			return;
		}
		this.tokens.removeAllElements();
		String lineStr = lines.elementAt(lineIndex).toString();
		// Trimming one '#' at each end lets a line like "#1#3#Hello there#" split into the tokens
		// "1", "3" and "Hello there".
		if(lineStr.startsWith("#")){
			lineStr = lineStr.substring(1);
		}
		if(lineStr.endsWith("#")){
			lineStr = lineStr.substring(0, lineStr.length()-1);
		}
		while( (command = lineStr.indexOf("#", startIndex+1)) != -1 ){
			this.tokens.addElement(lineStr.substring(startIndex+1, command));
			startIndex = command;
		}
		this.tokens.addElement(lineStr.substring(startIndex+1, lineStr.length()));
		args =  new String[ this.tokens.size() - 1];
		// The first token is the command code and must be numeric; the other tokens become args in
		// order.
		command = Integer.parseInt(this.tokens.elementAt(0).toString());
		
		for( int index = 1 ; index < this.tokens.size(); index++ ){

			args[ index - 1 ] = this.tokens.elementAt( index ).toString();
		}

		switch( command ){

			case -2:
				// Pausing still advances lineIndex; executeNext does not itself check paused, so
				// waiting is left to the caller.
				this.paused = true;
				
				lineIndex++;
				
				break;
			case -1:
				
				lineIndex++;
				running = false;
				return;
			case 0:
				
				lineIndex = (short)Integer.parseInt(args[GameScreen.questFlags[ mode] ]);
				break;
			case 1:
				
				this.commandType = TYPE_TEXT;
				this.speaker = Byte.parseByte( args[ 0 ] );
				textIndex = 0;
				// Split the text into 7-character chunks, two chunks per page
				byte totalPages = (byte)((((args[ 1 ].length() + 7) - 1)/ 7));
				
				// For "Hello there", 11 characters give (11 + 6) / 7 = 2 chunks, "Hello t" and
				// "here".
				textChunks = new String[totalPages];
				byte index = 0;
				for(; index < textChunks.length - 1; index++){
					
					textChunks[ index ] = args[ 1 ].substring((index * 7), ((index * 7) + 7));
				}
				
				textChunks[ index ] = args[ 1 ].substring((index * 7), args[ 1 ].length());
				
				// Pages are the chunk count halved and rounded up, so 3 chunks make 2 pages.
				pageCount = (byte)((((totalPages + 2) - 1) / 2));
				lineIndex++;
				break;
			case 2:
				
				commandType = TYPE_STORY;
				this.story = Byte.parseByte( args[ 0 ] );
				this.posX = Integer.parseInt(args[ 1 ]) ;
				this.posY = Integer.parseInt(args[ 2 ]);
				lineIndex++;
				break;
			
			case 3:
				
				commandType = TYPE_BATTLE;
				this.bossKind = Byte.parseByte( args[ 0 ] );
				
				lineIndex++;
				
				break;
			case 4:
				
				this.commandType = TYPE_STAGE;
				this.stage = Byte.parseByte(args[ 0 ]);
				
				lineIndex++;
				
				break;
			case 5:

				commandType = TYPE_BRANCH_STAGE;
				// Unlike the other commands this leaves lineIndex unchanged, so another call
				// parses the same line again unless the caller moves it.
				stage = Byte.parseByte(args[ 0 ] );
				
				break;
			default:
				break;
			
		}
	}
}
