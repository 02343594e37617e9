-- 诗词库 poem_cut.db：构建时由 sqlite3 生成 (sqlite3 target/assets/poem_cut.db < src/main/sql/poem_cut.sql)。
-- user_version 即库版本，须与 src/main/assets/poem_cut.info 中的数字一致。
PRAGMA user_version = 1;
BEGIN TRANSACTION;

-- 诗词。fenlei、congshu 为以 # 分隔的词条（如 #豪放#怀古#），分别对应 fenlei、congshu 表；
-- keben 等于 keben 表中的一个名称，jieduan 为该课本的学段；shipin 为排序用的热度分；
-- ticai 按字数分小令（58字以内）、中调（59至90字）、长调（91字以上）。
CREATE TABLE poem (_id INTEGER PRIMARY KEY, mingcheng TEXT, zuozhe TEXT, shipin INTEGER, ticai TEXT, chaodai TEXT, guojia TEXT, fenlei TEXT, jieduan TEXT, keben TEXT, congshu TEXT, chuchu TEXT, zhaiyao TEXT, yuanwen TEXT);
INSERT INTO poem VALUES (1, '水调歌头·明月几时有', '苏轼', 100, '长调', '宋', '北宋', '#豪放#节日#哲理#', '初中', '九年级', '#宋词名篇#东坡乐府#', '《东坡乐府》', '中秋望月怀念弟弟苏辙，由月的阴晴圆缺悟出人生离合，寄托美好祝愿。', '明月几时有？把酒问青天。不知天上宫阙，今夕是何年。我欲乘风归去，又恐琼楼玉宇，高处不胜寒。起舞弄清影，何似在人间。
转朱阁，低绮户，照无眠。不应有恨，何事长向别时圆？人有悲欢离合，月有阴晴圆缺，此事古难全。但愿人长久，千里共婵娟。');
INSERT INTO poem VALUES (2, '念奴娇·赤壁怀古', '苏轼', 98, '长调', '宋', '北宋', '#豪放#怀古#', '高中', '必修', '#宋词名篇#东坡乐府#', '《东坡乐府》', '借赤壁古战场追慕周瑜的英雄业绩，抒发功业未就、人生如梦的感慨。', '大江东去，浪淘尽，千古风流人物。故垒西边，人道是，三国周郎赤壁。乱石穿空，惊涛拍岸，卷起千堆雪。江山如画，一时多少豪杰。
遥想公瑾当年，小乔初嫁了，雄姿英发。羽扇纶巾，谈笑间，樯橹灰飞烟灭。故国神游，多情应笑我，早生华发。人生如梦，一尊还酹江月。');
INSERT INTO poem VALUES (3, '江城子·密州出猎', '苏轼', 90, '中调', '宋', '北宋', '#豪放#爱国#', '初中', '九年级', '#宋词名篇#东坡乐府#', '《东坡乐府》', '记写密州出猎的壮阔场面，表达为国戍边、抗击外敌的雄心。', '老夫聊发少年狂，左牵黄，右擎苍，锦帽貂裘，千骑卷平冈。为报倾城随太守，亲射虎，看孙郎。
酒酣胸胆尚开张。鬓微霜，又何妨！持节云中，何日遣冯唐？会挽雕弓如满月，西北望，射天狼。');
INSERT INTO poem VALUES (4, '江城子·乙卯正月二十日夜记梦', '苏轼', 92, '中调', '宋', '北宋', '#婉约#悼亡#', '高中', '选修', '#宋词名篇#东坡乐府#', '《东坡乐府》', '记梦中与亡妻相见的情景，寄托十年生死相隔的深切哀思。', '十年生死两茫茫，不思量，自难忘。千里孤坟，无处话凄凉。纵使相逢应不识，尘满面，鬓如霜。
夜来幽梦忽还乡，小轩窗，正梳妆。相顾无言，惟有泪千行。料得年年肠断处，明月夜，短松冈。');
INSERT INTO poem VALUES (5, '定风波·莫听穿林打叶声', '苏轼', 88, '中调', '宋', '北宋', '#豪放#哲理#', '高中', '选修', '#宋词名篇#东坡乐府#', '《东坡乐府》', '借途中遇雨的小事，写出不畏风雨、随缘自适的旷达胸怀。', '莫听穿林打叶声，何妨吟啸且徐行。竹杖芒鞋轻胜马，谁怕？一蓑烟雨任平生。
料峭春风吹酒醒，微冷，山头斜照却相迎。回首向来萧瑟处，归去，也无风雨也无晴。');
INSERT INTO poem VALUES (6, '声声慢·寻寻觅觅', '李清照', 96, '长调', '宋', '南宋', '#婉约#抒怀#', '高中', '必修', '#宋词名篇#漱玉词#', '《漱玉词》', '以秋日黄昏的景物层层渲染，倾诉国破家亡、孀居漂泊的深愁。', '寻寻觅觅，冷冷清清，凄凄惨惨戚戚。乍暖还寒时候，最难将息。三杯两盏淡酒，怎敌他、晚来风急！雁过也，正伤心，却是旧时相识。
满地黄花堆积，憔悴损，如今有谁堪摘？守着窗儿，独自怎生得黑！梧桐更兼细雨，到黄昏、点点滴滴。这次第，怎一个愁字了得！');
INSERT INTO poem VALUES (7, '如梦令·常记溪亭日暮', '李清照', 80, '小令', '宋', '南宋', '#婉约#写景#', '小学', '六年级', '#宋词名篇#漱玉词#', '《漱玉词》', '回忆少女时代溪亭游玩、醉归误入藕花深处的欢快情景。', '常记溪亭日暮，沉醉不知归路。兴尽晚回舟，误入藕花深处。争渡，争渡，惊起一滩鸥鹭。');
INSERT INTO poem VALUES (8, '如梦令·昨夜雨疏风骤', '李清照', 82, '小令', '宋', '南宋', '#婉约#写景#', '初中', '八年级', '#宋词名篇#漱玉词#', '《漱玉词》', '借雨后询问海棠的问答，写出惜春伤花的细腻情感。', '昨夜雨疏风骤，浓睡不消残酒。试问卷帘人，却道海棠依旧。知否，知否？应是绿肥红瘦。');
INSERT INTO poem VALUES (9, '一剪梅·红藕香残玉簟秋', '李清照', 86, '中调', '宋', '南宋', '#婉约#相思#', '高中', '选修', '#宋词名篇#漱玉词#', '《漱玉词》', '抒写与丈夫离别后难以排遣的相思闲愁。', '红藕香残玉簟秋。轻解罗裳，独上兰舟。云中谁寄锦书来？雁字回时，月满西楼。
花自飘零水自流。一种相思，两处闲愁。此情无计可消除，才下眉头，却上心头。');
INSERT INTO poem VALUES (10, '青玉案·元夕', '辛弃疾', 91, '中调', '宋', '南宋', '#婉约#节日#', '高中', '选修', '#宋词名篇#稼轩长短句#', '《稼轩长短句》', '描绘元宵夜灯火繁华的盛况，于热闹中寻觅那位孤高自守的人。', '东风夜放花千树，更吹落，星如雨。宝马雕车香满路。凤箫声动，玉壶光转，一夜鱼龙舞。
蛾儿雪柳黄金缕，笑语盈盈暗香去。众里寻他千百度，蓦然回首，那人却在，灯火阑珊处。');
INSERT INTO poem VALUES (11, '破阵子·为陈同甫赋壮词以寄之', '辛弃疾', 89, '中调', '宋', '南宋', '#豪放#爱国#边塞#', '初中', '九年级', '#宋词名篇#稼轩长短句#', '《稼轩长短句》', '梦回沙场点兵杀敌，抒发报国壮志与壮志难酬的悲愤。', '醉里挑灯看剑，梦回吹角连营。八百里分麾下炙，五十弦翻塞外声，沙场秋点兵。
马作的卢飞快，弓如霹雳弦惊。了却君王天下事，赢得生前身后名。可怜白发生！');
INSERT INTO poem VALUES (12, '永遇乐·京口北固亭怀古', '辛弃疾', 87, '长调', '宋', '南宋', '#豪放#怀古#爱国#', '高中', '必修', '#宋词名篇#稼轩长短句#', '《稼轩长短句》', '登北固亭追怀孙权、刘裕的功业，借古讽今，抒写老当益壮的报国之志。', '千古江山，英雄无觅，孙仲谋处。舞榭歌台，风流总被，雨打风吹去。斜阳草树，寻常巷陌，人道寄奴曾住。想当年，金戈铁马，气吞万里如虎。
元嘉草草，封狼居胥，赢得仓皇北顾。四十三年，望中犹记，烽火扬州路。可堪回首，佛狸祠下，一片神鸦社鼓。凭谁问：廉颇老矣，尚能饭否？');
INSERT INTO poem VALUES (13, '西江月·夜行黄沙道中', '辛弃疾', 84, '小令', '宋', '南宋', '#田园#写景#', '小学', '六年级', '#宋词名篇#稼轩长短句#', '《稼轩长短句》', '描写夏夜乡间行路的所见所闻，洋溢着对丰收年景的喜悦。', '明月别枝惊鹊，清风半夜鸣蝉。稻花香里说丰年，听取蛙声一片。
七八个星天外，两三点雨山前。旧时茅店社林边，路转溪桥忽见。');
INSERT INTO poem VALUES (14, '雨霖铃·寒蝉凄切', '柳永', 94, '长调', '宋', '北宋', '#婉约#离别#', '高中', '必修', '#宋词名篇#', '《乐章集》', '写与恋人在长亭分别的凄楚情景，想象别后的冷落孤寂。', '寒蝉凄切，对长亭晚，骤雨初歇。都门帐饮无绪，留恋处，兰舟催发。执手相看泪眼，竟无语凝噎。念去去，千里烟波，暮霭沉沉楚天阔。
多情自古伤离别，更那堪，冷落清秋节！今宵酒醒何处？杨柳岸，晓风残月。此去经年，应是良辰好景虚设。便纵有千种风情，更与何人说？');
INSERT INTO poem VALUES (15, '浣溪沙·一曲新词酒一杯', '晏殊', 85, '小令', '宋', '北宋', '#婉约#哲理#', '初中', '八年级', '#宋词名篇#', '《珠玉词》', '由旧亭台、夕阳、落花、归燕感叹时光流逝，寓含人生哲理。', '一曲新词酒一杯，去年天气旧亭台。夕阳西下几时回？
无可奈何花落去，似曾相识燕归来。小园香径独徘徊。');
INSERT INTO poem VALUES (16, '满江红·写怀', '岳飞', 93, '长调', '宋', '南宋', '#豪放#爱国#', '初中', '九年级', '#宋词名篇#', '《全宋词》', '抒写收复失地、洗雪国耻的壮志，气势磅礴，慷慨激昂。', '怒发冲冠，凭栏处，潇潇雨歇。抬望眼，仰天长啸，壮怀激烈。三十功名尘与土，八千里路云和月。莫等闲，白了少年头，空悲切！
靖康耻，犹未雪。臣子恨，何时灭！驾长车，踏破贺兰山缺。壮志饥餐胡虏肉，笑谈渴饮匈奴血。待从头，收拾旧山河，朝天阙。');
INSERT INTO poem VALUES (17, '钗头凤·红酥手', '陆游', 83, '中调', '宋', '南宋', '#婉约#爱情#', '高中', '选修', '#宋词名篇#', '《放翁词》', '沈园重逢被迫分离的前妻，抒写追悔莫及、爱而难偕的悲痛。', '红酥手，黄縢酒，满城春色宫墙柳。东风恶，欢情薄。一怀愁绪，几年离索。错、错、错。
春如旧，人空瘦，泪痕红浥鲛绡透。桃花落，闲池阁。山盟虽在，锦书难托。莫、莫、莫！');
INSERT INTO poem VALUES (18, '卜算子·咏梅', '陆游', 81, '小令', '宋', '南宋', '#咏物#抒怀#', '初中', '八年级', '#宋词名篇#', '《放翁词》', '借驿外断桥边寂寞开放的梅花，自喻孤高坚贞、不随流俗的品格。', '驿外断桥边，寂寞开无主。已是黄昏独自愁，更著风和雨。
无意苦争春，一任群芳妒。零落成泥碾作尘，只有香如故。');
INSERT INTO poem VALUES (19, '鹊桥仙·纤云弄巧', '秦观', 97, '小令', '宋', '北宋', '#婉约#爱情#节日#', '高中', '选修', '#宋词名篇#', '《淮海词》', '借牛郎织女七夕相会的故事，歌颂坚贞长久的爱情。', '纤云弄巧，飞星传恨，银汉迢迢暗度。金风玉露一相逢，便胜却人间无数。
柔情似水，佳期如梦，忍顾鹊桥归路。两情若是久长时，又岂在朝朝暮暮。');
INSERT INTO poem VALUES (20, '渔家傲·秋思', '范仲淹', 77, '中调', '宋', '北宋', '#豪放#边塞#', '初中', '九年级', '#宋词名篇#', '《全宋词》', '描绘边塞秋景的苍凉，抒写戍边将士思乡而功业未成的复杂心情。', '塞下秋来风景异，衡阳雁去无留意。四面边声连角起，千嶂里，长烟落日孤城闭。
浊酒一杯家万里，燕然未勒归无计。羌管悠悠霜满地，人不寐，将军白发征夫泪。');
INSERT INTO poem VALUES (21, '虞美人·春花秋月何时了', '李煜', 95, '小令', '五代', '南唐', '#婉约#抒怀#', '高中', '选修', '#唐五代词#南唐二主词#', '《南唐二主词》', '亡国后见春花秋月而思念故国，以一江春水比喻无尽的愁思。', '春花秋月何时了？往事知多少。小楼昨夜又东风，故国不堪回首月明中。
雕栏玉砌应犹在，只是朱颜改。问君能有几多愁？恰似一江春水向东流。');
INSERT INTO poem VALUES (22, '相见欢·无言独上西楼', '李煜', 79, '小令', '五代', '南唐', '#婉约#抒怀#', '初中', '八年级', '#唐五代词#南唐二主词#', '《南唐二主词》', '写独上西楼所见的秋景，道出亡国之君难以言说的离愁。', '无言独上西楼，月如钩。寂寞梧桐深院锁清秋。
剪不断，理还乱，是离愁。别是一般滋味在心头。');
INSERT INTO poem VALUES (23, '忆江南·江南好', '白居易', 78, '小令', '唐', '唐', '#写景#思乡#', '小学', '三年级', '#唐五代词#', '《白氏长庆集》', '回忆江南春日明丽的风光，表达对江南的深切怀念。', '江南好，风景旧曾谙。日出江花红胜火，春来江水绿如蓝。能不忆江南？');

-- 分类（类型页），按 sort 升序。
CREATE TABLE fenlei (_id INTEGER PRIMARY KEY, text TEXT, sort REAL);
INSERT INTO fenlei VALUES (1, '豪放', 1);
INSERT INTO fenlei VALUES (2, '婉约', 2);
INSERT INTO fenlei VALUES (3, '怀古', 3);
INSERT INTO fenlei VALUES (4, '爱国', 4);
INSERT INTO fenlei VALUES (5, '边塞', 5);
INSERT INTO fenlei VALUES (6, '离别', 6);
INSERT INTO fenlei VALUES (7, '相思', 7);
INSERT INTO fenlei VALUES (8, '爱情', 8);
INSERT INTO fenlei VALUES (9, '悼亡', 9);
INSERT INTO fenlei VALUES (10, '节日', 10);
INSERT INTO fenlei VALUES (11, '田园', 11);
INSERT INTO fenlei VALUES (12, '写景', 12);
INSERT INTO fenlei VALUES (13, '咏物', 13);
INSERT INTO fenlei VALUES (14, '抒怀', 14);
INSERT INTO fenlei VALUES (15, '哲理', 15);
INSERT INTO fenlei VALUES (16, '思乡', 16);

-- 丛书（诗集页），名称对应 poem.congshu 中的 #名称#。
CREATE TABLE congshu (_id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO congshu VALUES (1, '宋词名篇');
INSERT INTO congshu VALUES (2, '东坡乐府');
INSERT INTO congshu VALUES (3, '漱玉词');
INSERT INTO congshu VALUES (4, '稼轩长短句');
INSERT INTO congshu VALUES (5, '唐五代词');
INSERT INTO congshu VALUES (6, '南唐二主词');

-- 课本（教材页），name 等于 poem.keben，description 为学段。
CREATE TABLE keben (_id INTEGER PRIMARY KEY, name TEXT, description TEXT);
INSERT INTO keben VALUES (1, '三年级', '小学');
INSERT INTO keben VALUES (2, '六年级', '小学');
INSERT INTO keben VALUES (3, '八年级', '初中');
INSERT INTO keben VALUES (4, '九年级', '初中');
INSERT INTO keben VALUES (5, '必修', '高中');
INSERT INTO keben VALUES (6, '选修', '高中');

-- 诗人及其姓名拼音首字母。
CREATE TABLE shiren (_id INTEGER PRIMARY KEY, name TEXT, note TEXT);
INSERT INTO shiren VALUES (1, '苏轼', 'S');
INSERT INTO shiren VALUES (2, '李清照', 'L');
INSERT INTO shiren VALUES (3, '辛弃疾', 'X');
INSERT INTO shiren VALUES (4, '柳永', 'L');
INSERT INTO shiren VALUES (5, '晏殊', 'Y');
INSERT INTO shiren VALUES (6, '岳飞', 'Y');
INSERT INTO shiren VALUES (7, '陆游', 'L');
INSERT INTO shiren VALUES (8, '秦观', 'Q');
INSERT INTO shiren VALUES (9, '范仲淹', 'F');
INSERT INTO shiren VALUES (10, '李煜', 'L');
INSERT INTO shiren VALUES (11, '白居易', 'B');

CREATE TABLE zuozhe (_id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO zuozhe VALUES (1, '苏轼');
INSERT INTO zuozhe VALUES (2, '李清照');
INSERT INTO zuozhe VALUES (3, '辛弃疾');
INSERT INTO zuozhe VALUES (4, '柳永');
INSERT INTO zuozhe VALUES (5, '晏殊');
INSERT INTO zuozhe VALUES (6, '岳飞');
INSERT INTO zuozhe VALUES (7, '陆游');
INSERT INTO zuozhe VALUES (8, '秦观');
INSERT INTO zuozhe VALUES (9, '范仲淹');
INSERT INTO zuozhe VALUES (10, '李煜');
INSERT INTO zuozhe VALUES (11, '白居易');

-- 白话译文，_id 为诗词 id。
CREATE TABLE yiwen (_id INTEGER PRIMARY KEY, text TEXT);
INSERT INTO yiwen VALUES (7, '常常记起在溪边亭中游玩直到日暮，醉得忘了回去的路。兴致尽了才乘船晚归，却误划进荷花深处。怎么划出去呢，怎么划出去呢，惊起了一滩的鸥鹭。');
INSERT INTO yiwen VALUES (8, '昨夜雨点稀疏而风势急猛，酣睡一夜仍未消尽残余的酒意。问那卷帘的侍女，她却说海棠花依然如旧。你可知道，你可知道？应当是绿叶繁茂、红花凋零了。');
INSERT INTO yiwen VALUES (23, '江南真好，那里的风景我从前就很熟悉。日出时江边的花比火还红，春天来了江水绿得像蓝草。怎能不怀念江南？');

-- 词牌说明，_id 为诗词 id。
CREATE TABLE beizhu (_id INTEGER PRIMARY KEY, text TEXT);
INSERT INTO beizhu VALUES (1, '水调歌头：词牌名。此词共95字，属长调。');
INSERT INTO beizhu VALUES (2, '念奴娇：词牌名。此词共100字，属长调。');
INSERT INTO beizhu VALUES (3, '江城子：词牌名。此词共70字，属中调。');
INSERT INTO beizhu VALUES (4, '江城子：词牌名。此词共70字，属中调。');
INSERT INTO beizhu VALUES (5, '定风波：词牌名。此词共62字，属中调。');
INSERT INTO beizhu VALUES (6, '声声慢：词牌名。此词共97字，属长调。');
INSERT INTO beizhu VALUES (7, '如梦令：词牌名。此词共33字，属小令。');
INSERT INTO beizhu VALUES (8, '如梦令：词牌名。此词共33字，属小令。');
INSERT INTO beizhu VALUES (9, '一剪梅：词牌名。此词共60字，属中调。');
INSERT INTO beizhu VALUES (10, '青玉案：词牌名。此词共67字，属中调。');
INSERT INTO beizhu VALUES (11, '破阵子：词牌名。此词共62字，属中调。');
INSERT INTO beizhu VALUES (12, '永遇乐：词牌名。此词共104字，属长调。');
INSERT INTO beizhu VALUES (13, '西江月：词牌名。此词共50字，属小令。');
INSERT INTO beizhu VALUES (14, '雨霖铃：词牌名。此词共102字，属长调。');
INSERT INTO beizhu VALUES (15, '浣溪沙：词牌名。此词共42字，属小令。');
INSERT INTO beizhu VALUES (16, '满江红：词牌名。此词共93字，属长调。');
INSERT INTO beizhu VALUES (17, '钗头凤：词牌名。此词共60字，属中调。');
INSERT INTO beizhu VALUES (18, '卜算子：词牌名。此词共44字，属小令。');
INSERT INTO beizhu VALUES (19, '鹊桥仙：词牌名。此词共56字，属小令。');
INSERT INTO beizhu VALUES (20, '渔家傲：词牌名。此词共62字，属中调。');
INSERT INTO beizhu VALUES (21, '虞美人：词牌名。此词共56字，属小令。');
INSERT INTO beizhu VALUES (22, '相见欢：词牌名。此词共36字，属小令。');
INSERT INTO beizhu VALUES (23, '忆江南：词牌名。此词共27字，属小令。');

-- 搜索索引：_id 为首字的 Unicode 码点（AppInfo.getInitialIndex），keyword 为按原文查找用的关键字，
-- count 为原文含该关键字的诗词数。收录题目、副题、作者的首字及常用词（两首以上共有的双字、五首以上共有的单字）
-- 的首字。搜索先按 keyword 查原文，再留题目或作者含所输入文字的诗词，所以题目、作者含该字的诗词，原文都须含 keyword：
-- 这些原文都有该字时即该字；否则取这些原文都有、而含它的诗词最少的字；没有这样的字时（李、清、江、苏）取每首原文都有的句号。
CREATE TABLE suoyin (_id INTEGER PRIMARY KEY, keyword TEXT, count INTEGER);
INSERT INTO suoyin VALUES (19968, '一', 15); -- 一
INSERT INTO suoyin VALUES (19975, '万', 2); -- 万
INSERT INTO suoyin VALUES (19977, '三', 5); -- 三
INSERT INTO suoyin VALUES (19979, '下', 5); -- 下
INSERT INTO suoyin VALUES (19981, '不', 8); -- 不
INSERT INTO suoyin VALUES (19996, '东', 4); -- 东
INSERT INTO suoyin VALUES (20004, '两', 5); -- 两
INSERT INTO suoyin VALUES (20026, '弓', 2); -- 为
INSERT INTO suoyin VALUES (20057, '乡', 1); -- 乙
INSERT INTO suoyin VALUES (20102, '了', 5); -- 了
INSERT INTO suoyin VALUES (20113, '云', 4); -- 云
INSERT INTO suoyin VALUES (20140, '仓', 1); -- 京
INSERT INTO suoyin VALUES (20154, '风', 15); -- 人
INSERT INTO suoyin VALUES (20309, '何', 7); -- 何
INSERT INTO suoyin VALUES (20803, '树', 2); -- 元
INSERT INTO suoyin VALUES (20848, '兰', 3); -- 兰
INSERT INTO suoyin VALUES (20889, '从', 1); -- 写
INSERT INTO suoyin VALUES (20960, '几', 4); -- 几
INSERT INTO suoyin VALUES (21315, '千', 9); -- 千
INSERT INTO suoyin VALUES (21340, '主', 1); -- 卜
INSERT INTO suoyin VALUES (21364, '却', 7); -- 却
INSERT INTO suoyin VALUES (21435, '去', 8); -- 去
INSERT INTO suoyin VALUES (21457, '发', 6); -- 发
INSERT INTO suoyin VALUES (21647, '主', 1); -- 咏
INSERT INTO suoyin VALUES (22238, '回', 8); -- 回
INSERT INTO suoyin VALUES (22312, '在', 6); -- 在
INSERT INTO suoyin VALUES (22570, '堪', 4); -- 堪
INSERT INTO suoyin VALUES (22768, '也', 2); -- 声
INSERT INTO suoyin VALUES (22788, '处', 9); -- 处
INSERT INTO suoyin VALUES (22810, '多', 3); -- 多
INSERT INTO suoyin VALUES (22812, '夜', 5); -- 夜
INSERT INTO suoyin VALUES (22825, '天', 7); -- 天
INSERT INTO suoyin VALUES (22914, '知', 4); -- 如
INSERT INTO suoyin VALUES (23450, '且', 1); -- 定
INSERT INTO suoyin VALUES (23490, '寂', 2); -- 寂
INSERT INTO suoyin VALUES (23494, '为', 1); -- 密
INSERT INTO suoyin VALUES (23506, '寒', 3); -- 寒
INSERT INTO suoyin VALUES (23547, '寻', 3); -- 寻
INSERT INTO suoyin VALUES (23569, '少', 4); -- 少
INSERT INTO suoyin VALUES (23665, '山', 6); -- 山
INSERT INTO suoyin VALUES (23731, '从', 1); -- 岳
INSERT INTO suoyin VALUES (24120, '常', 2); -- 常
INSERT INTO suoyin VALUES (24180, '年', 10); -- 年
INSERT INTO suoyin VALUES (24212, '应', 6); -- 应
INSERT INTO suoyin VALUES (24339, '弓', 2); -- 弓
INSERT INTO suoyin VALUES (24402, '归', 6); -- 归
INSERT INTO suoyin VALUES (24403, '当', 2); -- 当
INSERT INTO suoyin VALUES (24515, '心', 3); -- 心
INSERT INTO suoyin VALUES (24518, '忆', 1); -- 忆
INSERT INTO suoyin VALUES (24565, '初', 2); -- 念
INSERT INTO suoyin VALUES (24773, '情', 5); -- 情
INSERT INTO suoyin VALUES (24833, '愁', 6); -- 愁
INSERT INTO suoyin VALUES (25925, '故', 3); -- 故
INSERT INTO suoyin VALUES (26080, '无', 11); -- 无
INSERT INTO suoyin VALUES (26087, '旧', 7); -- 旧
INSERT INTO suoyin VALUES (26102, '时', 9); -- 时
INSERT INTO suoyin VALUES (26126, '明', 4); -- 明
INSERT INTO suoyin VALUES (26149, '春', 5); -- 春
INSERT INTO suoyin VALUES (26152, '昨', 2); -- 昨
INSERT INTO suoyin VALUES (26159, '是', 9); -- 是
INSERT INTO suoyin VALUES (26191, '园', 1); -- 晏
INSERT INTO suoyin VALUES (26376, '月', 10); -- 月
INSERT INTO suoyin VALUES (26377, '有', 6); -- 有
INSERT INTO suoyin VALUES (26446, '。', 23); -- 李
INSERT INTO suoyin VALUES (26469, '来', 7); -- 来
INSERT INTO suoyin VALUES (26611, '柳', 3); -- 柳
INSERT INTO suoyin VALUES (26791, '梧', 2); -- 梧
INSERT INTO suoyin VALUES (27700, '乘', 1); -- 水
INSERT INTO suoyin VALUES (27704, '古', 4); -- 永
INSERT INTO suoyin VALUES (27743, '。', 23); -- 江
INSERT INTO suoyin VALUES (28003, '园', 1); -- 浣
INSERT INTO suoyin VALUES (28165, '。', 23); -- 清
INSERT INTO suoyin VALUES (28180, '军', 1); -- 渔
INSERT INTO suoyin VALUES (28385, '从', 1); -- 满
INSERT INTO suoyin VALUES (29420, '独', 5); -- 独
INSERT INTO suoyin VALUES (29577, '玉', 5); -- 玉
INSERT INTO suoyin VALUES (29983, '生', 5); -- 生
INSERT INTO suoyin VALUES (30333, '出', 1); -- 白
INSERT INTO suoyin VALUES (30456, '剪', 1); -- 相
INSERT INTO suoyin VALUES (30772, '名', 2); -- 破
INSERT INTO suoyin VALUES (31179, '秋', 6); -- 秋
INSERT INTO suoyin VALUES (31206, '传', 1); -- 秦
INSERT INTO suoyin VALUES (32418, '闲', 3); -- 红
INSERT INTO suoyin VALUES (32420, '纤', 1); -- 纤
INSERT INTO suoyin VALUES (33258, '自', 5); -- 自
INSERT INTO suoyin VALUES (33457, '花', 9); -- 花
INSERT INTO suoyin VALUES (33487, '。', 23); -- 苏
INSERT INTO suoyin VALUES (33539, '军', 1); -- 范
INSERT INTO suoyin VALUES (33707, '莫', 3); -- 莫
INSERT INTO suoyin VALUES (33853, '落', 6); -- 落
INSERT INTO suoyin VALUES (34398, '往', 1); -- 虞
INSERT INTO suoyin VALUES (35199, '别', 4); -- 西
INSERT INTO suoyin VALUES (36194, '赢', 2); -- 赢
INSERT INTO suoyin VALUES (36196, '赤', 1); -- 赤
INSERT INTO suoyin VALUES (36335, '路', 6); -- 路
INSERT INTO suoyin VALUES (36763, '里', 9); -- 辛
INSERT INTO suoyin VALUES (37202, '酒', 9); -- 酒
INSERT INTO suoyin VALUES (37324, '里', 9); -- 里
INSERT INTO suoyin VALUES (38039, '墙', 1); -- 钗
INSERT INTO suoyin VALUES (38182, '锦', 3); -- 锦
INSERT INTO suoyin VALUES (38271, '长', 5); -- 长
INSERT INTO suoyin VALUES (38470, '春', 5); -- 陆
INSERT INTO suoyin VALUES (38632, '雨', 9); -- 雨
INSERT INTO suoyin VALUES (38738, '舞', 3); -- 青
INSERT INTO suoyin VALUES (39118, '风', 15); -- 风
INSERT INTO suoyin VALUES (39321, '香', 5); -- 香
INSERT INTO suoyin VALUES (40522, '鹊', 2); -- 鹊
INSERT INTO suoyin VALUES (40644, '七', 1); -- 黄

COMMIT;
