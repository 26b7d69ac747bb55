CREATE TABLE MaterialType(Code VARCHAR(20) PRIMARY KEY, Name VARCHAR(200));
CREATE TABLE Material(Mno VARCHAR(30) PRIMARY KEY, MateMno VARCHAR(30), MName VARCHAR(200), RCJTCode VARCHAR(10), mtcode VARCHAR(20), spec VARCHAR(200), unit VARCHAR(20), ctype VARCHAR(50), hascontent BOOLEAN DEFAULT FALSE, price DOUBLE DEFAULT 0, spell VARCHAR(50), matesrc VARCHAR(10), version INT DEFAULT 0, erpCode VARCHAR(50), erpRemark VARCHAR(200), afterTaxPrice DOUBLE DEFAULT 0, beforeTaxPrice DOUBLE DEFAULT 0, needshow BOOLEAN DEFAULT TRUE);
CREATE TABLE BcpContent(No VARCHAR(30), FJNO VARCHAR(30), Qty DOUBLE, Mno VARCHAR(30), FJMno VARCHAR(30), RCJTCode VARCHAR(10), Version INT DEFAULT 0);
CREATE TABLE QContent(No VARCHAR(30), Mno VARCHAR(30), Qty VARCHAR(100), RCJTCode VARCHAR(10), NotCountPercent BOOLEAN DEFAULT FALSE, Sequence INT);
CREATE TABLE GJQuota(qno VARCHAR(30) PRIMARY KEY, name VARCHAR(200), unit VARCHAR(20));
CREATE TABLE GJMateQuota(no VARCHAR(30), qno VARCHAR(30), qty DOUBLE, ISCALC BOOLEAN DEFAULT TRUE, Sequence INT);
INSERT INTO MaterialType(Code, Name) VALUES('00', '人工'), ('04', '水泥、砖瓦灰砂石'), ('0401', '水泥'), ('99', '机械');
INSERT INTO Material(Mno, MateMno, MName, RCJTCode, mtcode, spec, unit, price, spell, matesrc, afterTaxPrice, beforeTaxPrice) VALUES
('00001', '00001', '综合人工', '1', '00', '', '工日', 80, 'ZHRG', 'S', 80, 80),
('0401001', '0401001', '普通硅酸盐水泥', '2', '0401', 'P.O 32.5', 't', 320, 'PTGSYSN', 'S', 320, 283.19),
('0401002', '0401002', '普通硅酸盐水泥', '2', '0401', 'P.O 42.5', 't', 360, 'PTGSYSN', 'S', 360, 318.58),
('9901001', '9901001', '履带式推土机', '3', '99', '75kW', '台班', 680, 'LDSTTJ', 'S', 680, 601.77);
