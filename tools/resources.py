#!/usr/bin/env python3
"""Writes the game's resources: src/main/resources/res/img.bin and res/sc.bin.

img.bin packs 24 PNG images back to back; image k is Images.frameWidths[k] x frameHeights[k]
pixels, starts at Images.imageOffsets[k] and is exactly Images.imageSizes[k] bytes long. The art
is missing, so each image is a blank placeholder of one flat colour, padded to its size with a
tEXt chunk.

sc.bin packs the 42 scripts in the order of ScriptReader.scriptIndex, each at its scriptOffsets
entry and exactly scriptSizes bytes long, as UTF-16LE lines ended by CR LF. A line is a command
"#code#arg#...#": -1 end, 0 jump to line args[questFlags[type]], 1 "speaker#text", 2
"map + 1#x#y" (story card, then that map at x, y), 3 "enemy kind" (boss battle), 4 "stage"
(quest stage), 5 "stage#line#line" (quest stage that picks the next line itself). "@name" marks a
line and "@name" as an argument is that line's number. What follows a script's last command
inside its size is padding.

Sizes and offsets are read from Images.java and ScriptReader.java. Run from the project root:
python3 tools/resources.py
"""
import re
import struct
import zlib

JAVA = "src/main/java/"
RES = "src/main/resources/res/"


def java_ints(path, name):
    text = open(JAVA + path, encoding="utf-8").read()
    body = re.search(name + r"\s*=\s*(?:new int\[\]\s*)?\{(.*?)\};", text, re.S).group(1)
    return [int(v) for v in re.findall(r"-?\d+", body)]


# ---- images ----------------------------------------------------------------------------------

COLOURS = [
    (40, 80, 200),    # 0 player on the map
    (200, 120, 60),   # 1 figures, bank 0
    (180, 60, 60),    # 2 figures, bank 1
    (120, 60, 160),   # 3 figures, bank 2
    (40, 80, 200),    # 4 player in battle
    (150, 100, 40),   # 5 bank 3: bosses and figures
    (110, 110, 110),  # 6 bank 4: enemies and figures
    (90, 140, 60),    # 7 bank 11: enemies
    (140, 90, 50),    # 8 bank 12: enemies
    (110, 170, 90),   # 9 first tile sheet: ground
    (170, 140, 100),  # 10 second tile sheet: roads
    (70, 110, 170),   # 11 third tile sheet: water
    (200, 170, 60),   # 12 figures, bank 5
    (160, 80, 120),   # 13 figures, bank 6
    (220, 110, 110),  # 14 figures, bank 7
    (80, 160, 160),   # 15 figures, bank 8
    (120, 120, 60),   # 16 figures, bank 9
    (200, 200, 200),  # 17 figures, bank 10
    (230, 200, 150),  # 18 first splash
    (90, 60, 40),     # 19 second splash
    (240, 220, 120),  # 20 battle effects
    (60, 40, 20),     # 21 dialog, menu and number pieces: white text is drawn on them
    (240, 225, 190),  # 22 panel background: black text is drawn on it
    (225, 235, 245),  # 23 title
]


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, colour, size):
    row = b"\0" + bytes(colour) * width
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    body = chunk(b"IDAT", zlib.compress(row * height, 9))
    end = chunk(b"IEND", b"")
    pad = size - len(head) - len(body) - len(end) - 12
    assert pad >= 8, "image does not fit its size"
    text = (b"Comment\0blank placeholder" + b" " * pad)[:pad]
    return head + chunk(b"tEXt", text) + body + end


def images():
    widths = java_ints("Images.java", "frameWidths")
    heights = java_ints("Images.java", "frameHeights")
    sizes = java_ints("Images.java", "imageSizes")
    offsets = java_ints("Images.java", "imageOffsets")
    out = b""
    for k in range(len(sizes)):
        assert offsets[k] == len(out)
        out += png(widths[k], heights[k], COLOURS[k], sizes[k])
    return out


# ---- scripts ---------------------------------------------------------------------------------

def go(story, x, y):
    """Story card, then map story - 1 at x, y (zero-padded to fill a script exactly)."""
    return "#2#%d#%s#%s#" % (story, x, y)


SCRIPTS = {
    # map 0, the elder: task 0 (quest stage 1), then 'a month later'
    1: ["#0#@offer#@check#@reward#@later#",
        "@offer", "#1#3#年轻人,后山的野猪又来糟蹋庄稼了。#", "#1#0#村长放心,交给我吧!#", "#4#1#",
        "#1#3#去落叶林打老野猪,取回十颗猪牙。#", "#-1#",
        "@check", "#5#1#@notyet#@reward#",
        "@notyet", "#1#3#猪牙还不够十颗,再去林子里看看。#", "#-1#",
        "@reward", "#1#3#好!十颗猪牙,一颗不少。#", "#4#1#", "#1#3#这几双草鞋送你,走山路用得上。#",
        "#1#0#多谢村长。#", go(1, 288, 144), "#4#1#", "#-1#",
        "@later", "#1#3#一个月过去了……#", "#-1#"],
    # map 0: the blood letter task (quest stage 2)
    2: ["#1#4#少侠,我有一事相求。#", "#1#4#我兄长遇害之前写下一封血书,#", "#1#4#就藏在落叶林的一块巨石下面。#",
        "#1#4#林中有个受伤的人,他知道在哪。#", "#1#0#我这就去落叶林。#", "#4#2#", "#1#4#多加小心!#", "#-1#"],
    # map 0: leaves the village (quest stage 3)
    3: ["#1#5#我要出远门了,村里就拜托你了。#", "#4#3#", "#-1#"],
    4: ["#1#5#今年的收成还不错。#", "#-1#"],
    5: ["#1#6#少侠去林子要小心野猪#"],
    6: ["#1#6#我长大也要当大侠!#", "#-1#"],
    # map 0: strangers; stage 2 sets their flags to 1
    7: ["#0#@a#@b#", "@a", "#1#5#村长病了。#", "#-1#", "@b", "#1#5#血书的事我听说了。#", "#-1#"],
    8: ["#0#@a#@b#", "@a", "#1#6#我们路过。#", "#-1#", "@b", "#1#6#林子里不太平#"],
    9: ["#0#@a#@b#", "@a", "#1#9#这村子真安静。#", "#-1#", "@b", "#1#9#快去落叶林找血书吧。#", "#-1#"],
    # map 0: brings the strangers (quest stage 4)
    10: ["#1#5#村里来了几个外乡人,去看看吧。#", "#4#4#", "#-1#"],
    # map 1: the wounded man (quest stage 5)
    11: ["#1#36#血书就在林子西边的巨石下。#", "#4#5#", "#-1#"],
    # map 1: the rock; the letter (quest stage 6), the man in black (boss 15, quest stage 7)
    12: ["#0#@find#@fight#@fight#@fight#",
         "@find", "#1#-1#巨石下压着一封信,上面满是血迹。#", "#4#6#", "#1#0#果然是血书!可这石头后面……#", "#-1#",
         "@fight", "#1#-1#一个黑衣人从巨石后面跳了出来!#", "#4#6#", "#1#13#把血书交出来!#", "#1#0#休想!#",
         "#3#15#", "#4#7#", "#-1#"],
    # figures of type 13 start no script
    13: ["#1#13#……#", "#-1#"],
    # the shops, types 14, 20 and 24 (quest stage 0)
    14: ["#1#9#客官,想买点什么?#", "#4#0#", "#-1#"],
    15: ["#1#7#林中多猛兽#"],
    16: ["#1#8#小心黑衣人#"],
    # map 5, the old man: task 2 (quest stage 13)
    17: ["#0#@offer#@check#@after#@after#",
         "@offer", "#1#11#多谢少侠打败了那黑衣人。#", "#1#11#我家传的玉杯被邪灵猴抢去摔碎了,#",
         "#1#11#碎片都在猴子身上,一共三十片。#", "#1#11#能帮我找回来吗?#", "#4#13#", "#1#0#包在我身上。#", "#-1#",
         "@check", "#5#13#@notyet#@done#",
         "@notyet", "#1#11#邪灵猴在黑沼泽出没,从临安镇往南走。#", "#-1#",
         "@done", "#1#11#三十片,全都找回来了!#", "#4#13#", "#1#11#听说临安镇的县令正在招人。#", "#-1#",
         "@after", "#1#11#去临安镇看看吧。#", "#-1#"],
    18: ["#1#12#先生在等你#", "#-1#"],
    19: ["#1#10#谷里真好玩!#", "#-1#"],
    21: ["#1#17#临安很热闹。#", "#-1#"],
    22: ["#1#17#欢迎光临#"],
    # map 3, the magistrate: task 3 (quest stage 8)
    23: ["#0#@offer#@check#@reward#@after#",
         "@offer", "#1#1#本官正为地头蛇的事发愁。#", "#1#1#这些恶人盘踞在断魂山,#", "#1#1#你去打败他们,取回十块腰牌。#",
         "#4#8#", "#1#0#遵命!#", "#-1#",
         "@check", "#5#8#@notyet#@reward#",
         "@notyet", "#1#1#腰牌还不够十块。断魂山在落叶林北边。#", "#-1#",
         "@reward", "#1#1#做得好!这件缎袍赏给你。#", "#4#8#", "#1#1#可镇上还有他们的老大……#", "#4#8#",
         "#1#1#他们就在镇上,你要小心!#", "#-1#",
         "@after", "#1#1#镇上的恶霸除掉了吗?#", "#-1#"],
    25: ["#1#18#针头线脑#", "#-1#"],
    27: ["#1#19#天干物燥,小心火烛#", "#-1#"],
    28: ["#1#16#山里有地头蛇出没。#", "#-1#"],
    31: ["#1#-1#……#"],
    # map 3, the bully: stages 9, 11 and 12 (the ending)
    32: ["#0#@away#@first#@leave#@leave#",
         "@away", "#1#14#哪来的小子,滚开!#", "#-1#",
         "@first", "#1#14#先过了我二弟那一关再说。#", "#-1#",
         "@leave", "#1#14#我二弟都败了……#", "#1#14#罢了,我们离开临安就是。#", "#4#9#",
         "#1#0#总算还了临安一个太平。#", "#4#11#", "#1#-1#乡亲们在镇上立起了一块功德碑。#",
         "#1#-1#从此,江湖上多了一位少年侠客……#", "#4#12#", "#-1#"],
    # map 3, the second brother: boss 16, then stage 10
    33: ["#0#@away#@fight#@fight#@fight#",
         "@away", "#1#13#看什么看?#", "#-1#",
         "@fight", "#1#13#就是你坏了我们的好事?#", "#3#16#", "#1#13#哼,今天就到这里!#", "#4#10#", "#-1#"],
    34: ["#0#@a#@b#@b#@b#", "@a", "#1#13#老大的事少管!#", "#-1#", "@b", "#1#13#要打就找我二哥。#", "#-1#"],
    35: ["#1#-1#出谷#", go(2, "056", 344)],
    36: ["#1#7#南边的沼泽里有很多邪灵猴。#", "#-1#"],
    37: [go(2, 48, 56)],
    38: [go(1, 192, "056")],
    39: [go(3, 352, 64)],
    # map 1, the monkey king: boss 14
    40: ["#1#7#你杀了我那么多猴儿!#", "#3#14#", "#1#7#后会有期!#", "#-1#"],
    41: [go(2, 352, 304)],
    42: [go(4, 192, "056")],
    43: [go(1, 192, 296)],
    44: [go(5, 352, 184)],
    45: [go(4, 192, 296)],
    46: [go(6, 176, 296)],
    61: ["#1#2#县令是个好官。#", "#1#2#镇上的恶霸却很凶。#", "#-1#"],
}


def script(lines, size):
    labels, out = {}, []
    for line in lines:
        if line.startswith("@"):
            labels[line] = len(out)
        else:
            out.append(line)
    out = [re.sub(r"@\w+", lambda m: str(labels[m.group(0)]), line) for line in out]
    text = "\r\n".join(out)
    spare = size // 2 - len(text)
    assert spare >= 0, "script too long by %d characters" % -spare
    if spare == 1:
        text += " "  # one more argument on the last line, which no command reads
    elif spare > 1:
        # a line break, then padding that is never read, since the script ends before it
        assert spare == 2 or out[-1] == "#-1#", "script needs an end command before its padding"
        text += "\r\n" + " " * (spare - 2)
    return text.encode("utf-16-le")


def scripts():
    sizes = java_ints("ScriptReader.java", "scriptSizes")
    offsets = java_ints("ScriptReader.java", "scriptOffsets")
    index = java_ints("ScriptReader.java", "scriptIndex")[1::2]
    out = b""
    for row, sid in enumerate(index):
        assert offsets[row] == len(out)
        try:
            out += script(SCRIPTS[sid], sizes[row])
        except AssertionError as e:
            raise SystemExit("script %d: %s" % (sid, e))
    return out


if __name__ == "__main__":
    with open(RES + "img.bin", "wb") as f:
        f.write(images())
    with open(RES + "sc.bin", "wb") as f:
        f.write(scripts())
